/*
 * Click listener that broadcasts a REQUEST_VU_PARAMS intent to the free edition and disables both
 * tutorial buttons of LoadingActivity. A reply would arrive on the activity's receiver for
 * RESULT_VU_PARAMS.
 */
package es.mivelin.voiceunlock.activity;

import android.content.Intent;
import android.view.View;

import es.mivelin.voiceunlock.util.Util;

class RequestParamsClickListener implements View.OnClickListener {

    final LoadingActivity activity;

    RequestParamsClickListener(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Util.log("Solicitando la configuración desde la versión Premium");

        Intent mRequestSigIntent = new Intent("es.drarerel.dtec.voiceunlock.free.REQUEST_VU_PARAMS");
        activity.sendBroadcast(mRequestSigIntent);

        // These buttons stay disabled when tutorial() shows another step, since it changes only
        // their text, visibility and listeners.
        activity.btnOk.setEnabled(false);
        activity.btnKo.setEnabled(false);

    }

}
