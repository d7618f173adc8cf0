// Stand-in for the game's SMS billing, because the billing service is not rebuilt here.
// No SMS is sent; every purchase is answered as unpaid unless a test sets paid.
public class SmsSender {
    /** Only tests set this. */
    public static boolean paid;

    public static boolean sendSms(String keyA, String keyB, String keyC) {
        return paid;
    }
}
