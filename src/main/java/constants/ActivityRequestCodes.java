package constants;

public class ActivityRequestCodes {
    /**
     * Must differ from the other request codes the same activity uses, such as
     * FileDownloader.REQUEST_SHARE (454).
     */
    public static final int SCAN_QR = 101;
    /** Result extra holding the scanned access code. */
    public static final String EXTRA_ACCESS_CODE = "accessCode";
}
