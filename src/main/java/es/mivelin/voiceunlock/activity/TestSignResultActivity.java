/*
 * Shows the outcome of a voice verification test. It reads a matching score and an accepted flag
 * from the launching intent, shows either the accepted or the rejected image, and prints the score
 * as a whole percentage. The voiceprint-improvement checkbox and its label are disabled, and
 * tapping the footer only shows a toast message. close passes the checkbox state to the service's
 * feature update on a background task, then finishes the activity.
 */
package es.mivelin.voiceunlock.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

public class TestSignResultActivity extends BaseActivity {

	protected float matchingScore =0;
	protected boolean accepted =false;
	CheckBox improveVoiceprint = null;
	protected Handler autolearnHandler = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sign_result);

		final TextView matchingScoreText = (TextView)findViewById(R.id.txt_matchingscore_text);
		matchingScoreText.setTypeface(bariolBold);
		final TextView matchingScorePercentageText = (TextView)findViewById(R.id.txt_matchingscore_percentage);
		matchingScorePercentageText.setTypeface(bariolRegular);
		final TextView applyAutoImprovementText = (TextView)findViewById(R.id.txt_apply_voiceprint_improvement);
		applyAutoImprovementText.setTypeface(bariolRegular);

		// getExtras() must not be null here. A missing key falls back to Bundle's defaults, which
		// are 0 for the score and false for the accepted flag.
		matchingScore = getIntent().getExtras().getFloat(Constants.EXTRA_MATCHING_SCORE);
		accepted = getIntent().getExtras().getBoolean(Constants.EXTRA_ACCEPTED);

		improveVoiceprint = (CheckBox)findViewById(R.id.chk_improveVoiceprint);


		if(accepted)
		{
			ImageView acceptedResult = (ImageView)findViewById(R.id.img_accepted);
			acceptedResult.setVisibility(View.VISIBLE);
		}
		else
		{
			ImageView rejectedResult = (ImageView)findViewById(R.id.img_rejected);
			rejectedResult.setVisibility(View.VISIBLE);
		}

		// The score is treated as a fraction of one, so 0.876 becomes 87.6, and the int cast
		// truncates it to "87%".
		float percentage = matchingScore*100;

		matchingScorePercentageText.setText(String.valueOf((int)percentage) + "%");

		ViewGroup footView = (ViewGroup)findViewById(R.id.mask_foot);
		footView.setVisibility(View.VISIBLE);
		footView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, getResources().getString(R.string.txt_not_available_in_trial_version), Toast.LENGTH_LONG).show();
			}
		});


		// Disabling both views keeps the checkbox at its layout state, and that state is what
		// close later reads.
		applyAutoImprovementText.setEnabled(false);
		improveVoiceprint.setEnabled(false);

		Util.coloreView(context, findViewById(R.id.btn_close), false);
	}



	public void close(View v)
	{
		// Without a service no update is started, but the activity still finishes.
		if(bioVoxService != null)
			new AsyncTask<BioVoxService,Void,Void>(){

				@Override
				protected Void doInBackground(BioVoxService... bvs) {
					boolean improve = false;
					if(improveVoiceprint!=null && improveVoiceprint.isChecked())
						improve = true;
					// The second argument is always false here, and only the first depends on the
					// checkbox.
					bvs[0].updateFeatsOnNewThread(improve,false);

					return null;
				}
			}.execute(bioVoxService);

		// The activity finishes immediately and does not wait for the background task to complete.
		this.finish();
	}
}
