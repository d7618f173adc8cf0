/*
 * Runs a fixed set of particles: addParticle fills each slot, update moves and ages them each
 * tick, and render draws the living ones offset by the camera. Update and render read every slot,
 * so all must be filled first. Velocity grows by the wind each tick, and when the effect ends a
 * particle with lives left asks the game canvas to spawn another effect at its position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteEffect
{
    public Particle[] particles;
    public Image[] frames;

    /**
     * Copied into each particle; a new effect is spawned only while a dead particle's copy stays
     * at 1 or more after being decremented.
     */
    public int lives;

    // anim modes:
    // 0: use constant frame, 1: use fixed frames per particle instance, 2: use animation
    public byte animMode=0;
    public boolean finished;

    public int windX,windY;
    /**
     * Count of dead particles seen by update, summed over calls and never reset, so one dead
     * particle adds one per tick.
     */
    public int finishedCount;

    public SpriteEffect(Image sprite, int numparticles, int lives)
    {
        frames = new Image[1];
        if(sprite!=null)frames[0]=sprite;
        particles = new Particle[numparticles];
        this.lives=lives;
    }

    public SpriteEffect(Image[] spriteframes, int numparticles, int lives)
    {
        frames = new Image[spriteframes.length];
        if(frames!=null)
        {
            for(int i=0;i<frames.length;i++)
            {
                if(spriteframes[i]!=null)
                    frames[i]=spriteframes[i];
            }
        }
        animMode=1;
        particles = new Particle[numparticles];
        this.lives=lives;
    }

    public SpriteEffect(Image[] spriteframes, int numparticles, int lives, byte animationMode)
    {
        this(spriteframes,numparticles,lives);
        animMode=animationMode;
    }

    public void setDrift(int windX,int windY)
    {
        this.windX=windX;
        this.windY=windY;
    }

    /**
     * Stores x plus the camera offset's magnitude, and render adds GameCanvas.cameraX back, so
     * with a non-positive offset the particle first appears at screen x. The frame follows the
     * slot index: slot 5 with 3 frames uses frame 2.
     */
    public void addParticle(int particleIndex, int x, int y, int velX, int velY, int lifeSpan)
    {
        particles[particleIndex]=new Particle();
        particles[particleIndex].x=x+Math.abs(GameCanvas.cameraX);
        particles[particleIndex].y=y+Math.abs(GameCanvas.cameraY);
        particles[particleIndex].dx=velX;
        particles[particleIndex].dy=velY;
        particles[particleIndex].maxAge=lifeSpan;
        particles[particleIndex].lives=lives;
        particles[particleIndex].frame=particleIndex%frames.length;
    }

    public void update()
    {
        if(finished)return;
        for(int i=0;i<particles.length;i++)
        {
            if(!particles[i].dead)
            {
                // Position moves by the current velocity before wind is added, so wind takes
                // effect from the next tick.
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                particles[i].dx+=windX;
                particles[i].dy+=windY;
                particles[i].age++;
                // A particle lives maxAge+1 ticks: with maxAge 3 it dies on the update where age
                // reaches 4.
                if(particles[i].age>particles[i].maxAge)
                {
                    particles[i].dead=true;
                }
            }
            else
            {
                finishedCount++;
                // Example: with 5 particles all dead, one update counts 5 and the next reaches 6,
                // ending the effect.
                if(finishedCount>particles.length)
                {
                    finished=true;
                    particles[i].lives--;
                    if(particles[i].lives >=1)
                        Midlet.gameCanvas.spawnEffect(particles[i].x,particles[i].y,40,20,0,1,false);
                    break;
                }
            }
        }
    }

    public void render(Graphics g)
    {
        if(finished)return;

        for(int i=0;i<particles.length;i++)
        {
            if(!particles[i].dead)
            {
                if(frames!=null)
                {

                    if(animMode==0)
                    {
                        if(frames[0]!=null)
                        {
                            g.drawImage(frames[0], particles[i].x+GameCanvas.cameraX, particles[i].y+GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else if(animMode==1)
                    {
                        if(frames[particles[i].frame]!=null)
                        {
                            g.drawImage(frames[particles[i].frame], particles[i].x+GameCanvas.cameraX, particles[i].y+GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else if(animMode==2)
                    {
                        // Advances on each render call, so the animation rate follows the render
                        // rate.
                        particles[i].frame = (particles[i].frame+1)%frames.length;

                        if(frames[particles[i].frame]!=null)
                        {
                        g.drawImage(frames[particles[i].frame], particles[i].x+GameCanvas.cameraX, particles[i].y+GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * One particle's stored position, velocity, frame, age, lifespan and lives; dead particles
     * stop moving and are not drawn.
     */
    private class Particle
    {
        public int x,y,dx,dy, frame;
        public int age,maxAge,lives;
        public boolean dead;
    }
}
