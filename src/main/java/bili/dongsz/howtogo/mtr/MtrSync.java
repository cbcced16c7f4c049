package bili.dongsz.howtogo.mtr;

public final class MtrSync {

    /**
     * Not instantiable; every member is static.
     */
    private MtrSync() {
    }

    public static void onClientInit() {
    }

    public static void onServerInit() {
    }

    public static void sendHello() {
    }
}
