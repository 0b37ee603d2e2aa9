package kr.co.drareno.cokehandsup.listener;

/**
 * Dialog를 클릭한 Listener에 callback 해줄 Interface
 */
public interface DialogListener {
    /**
     * Called when a dialog button is clicked, with that button's result value.
     */
    public void onConfirm(int result);
}
