package dorvivel.com.dorvivel;

import android.content.Context;

/**
 * Names of the cloud folders that shared and uploaded files go to.
 */
class Static {

    /**
     * Folder names under the app's cloud directory, also passed to the upload as the cloud folder.
     */
    static final String GALLERY = "Gallery";
    static final String DOCUMENTS = "Documents";

    /**
     * The context is not used; the names are static.
     */
    Static(Context context) {
    }
}
