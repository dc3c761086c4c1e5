/**
 * Stand-in for the SMS sending service, which is not rebuilt here. No message leaves the phone:
 * every send is answered as not delivered, through the caller's own confirm path.
 */
public final class InputHandler {
    /** Whether a send counts as delivered; false here, only tests set it. */
    static boolean delivered = false;
    private UiController ui;
    private String address;

    public InputHandler(UiController ui) {
        this.ui = ui;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void sendSms(String number, String text, Object listener) {
        this.ui.onActionConfirm(delivered);
    }
}
