package dorvivel.com.dorvivel;

import android.content.Context;
import android.content.Intent;

/**
 * Uncaught-exception handler of the restore screens: back to the Retrieve hub with the
 * exception's text in extra "error".
 */
class ExceptionHandlerRetrieve extends UnCaughtException {

    ExceptionHandlerRetrieve(Context context) {
        super(context, new Intent().setClassName(context, "dorvivel.com.dorvivel.RetrieveMainActivity"), null);
    }
}
