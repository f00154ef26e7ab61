/*
 * Click listener that advances the LoadingActivity wizard one step through its next() method.
 */
package es.mivelin.voiceunlock.activity;

import android.view.View;

class NextClickListener implements View.OnClickListener {

    final LoadingActivity activity;

    NextClickListener(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.next();
    }

}
