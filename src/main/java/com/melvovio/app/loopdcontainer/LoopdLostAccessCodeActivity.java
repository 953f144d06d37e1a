/*
 * Lets a user request their lost access codes by e-mail. The address is validated on the UI thread
 * and then handed to BackgroundTaskUtil. In the background the address is posted to each
 * configured API base, and the JSON replies are merged into one status code. The pre-execute
 * callback shows progress and blocks touches on the window. The finish callbacks restore the
 * screen and show the message that matches the code.
 */
package com.melvovio.app.loopdcontainer;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.HttpHelper;
import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.TextBinder;
import com.melvovio.app.utils.ConnectivityChecker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app.views.AlertDialogHelper;
import com.melvovio.app.views.MessageDialog;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import settings.AppSettings;

public class LoopdLostAccessCodeActivity extends AventriEventsActivity implements BackgroundTaskUtil.Callback {

    private EditText emailInput;
    private LoopdContainerButton submitButton;

    /**
     * Returns the application context, which is used for string resources and passed to HttpHelper
     * from the background thread.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loopd_lost_access_code);
        initViews();
    }

    @Override
    public Object doInBackground(String taskTag, Object param) {
        return fetchAccessCodeStatus((String) param);
    }

    // Queries every region and returns 1 (mail sent), 2 (invalid e-mail), 3 (not found) or -1
    private Object fetchAccessCodeStatus(String email) {
        // Outcome flags gathered across all regions; the return order below chooses between them.
        boolean success200 = false;
        boolean fail400 = false;
        boolean fail400Invalid = false;

        ArrayList<String> urls = new ArrayList<>();
        urls.add(getContext().getResources().getString(R.string.base_api_url_eu) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_syd) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_us) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_uat) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_qa) + "accesscode/lost");
        urls.add(getContext().getResources().getString(R.string.base_api_url_stage) + "accesscode/lost");

        // Every URL is queried even after a success, because the flags are merged only once the
        // loop ends.
        for (String url : urls) {
            JSONObject response = postLostCodeRequest(getContext(), url, email);
            if (response == null) {
                continue;
            }

            String httpStatus = response.optString("httpstatus", "");

            if ("200".equals(httpStatus)) {
                success200 = true;
                continue;
            }

            // Only two exact error texts are recognised; a 400 with any other text, like any other
            // status, sets no flag.
            if ("400".equals(httpStatus)) {
                String error = response.optString("error", "");
                if (StringUtils.isEmpty(error)) {
                    continue;
                }
                if ("Parameter not set".equals(error)) {
                    fail400Invalid = true;
                } else if ("No events with accesscode for this e-mail address found.".equals(error)) {
                    fail400 = true;
                }
            }
        }

        // A success anywhere wins: if one region replies 400 "not found" and another 200, the
        // result is 1. Otherwise invalid input (2) outranks not found (3), and -1 means no usable
        // reply.
        if (success200) {
            return 1;
        }

        if (fail400Invalid) {
            return 2;
        }

        if (fail400) {
            return 3;
        }

        return -1;
    }

    /**
     * Returns the parsed reply, or null when offline, when the body is empty, or when the body is
     * not valid JSON.
     */
    private JSONObject postLostCodeRequest(Context context, String url, String email) {
        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("email", email));

        String jsonStr = null;
        // Without connectivity no request is made, and jsonStr stays null.
        if (ConnectivityChecker.isConnected()) {
            jsonStr = HttpHelper.postForm(url, postParams, context);
        }

        Log2.log("Lost Access Code", "Lost Access code response : " + jsonStr);

        // Parse failures are logged and turned into null, so fetchAccessCodeStatus skips that
        // region.
        try {
            if(StringUtils.isEmpty(jsonStr))
                return null;

            return new JSONObject(jsonStr);
        } catch (Exception e) {
            Log2.log("Lost Access Code", "Error while getting lost access code response : " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onFinished(String taskTag, Object param) {
        if (submitButton != null) {
            submitButton.hideProgress();
        }
        emailInput.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onPostExecute(String taskTag, Object response) {
        if (submitButton != null) {
            submitButton.hideProgress();
        }

        emailInput.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (response instanceof Integer) {
            switch ((Integer) response) {
                case 1:
                    showMessage(AppSettings.getString("lostcode_label_email_sent"), true);
                    break;
                case 2:
                    showMessage(AppSettings.getString("general_alert_message_provide_valid_email"), false);
                    break;
                case 3:
                    showMessage(AppSettings.getString("lostcode_label_not_found"), false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPreExecute(String taskTag) {
        if (submitButton != null) {
            submitButton.showProgress();
        }
        emailInput.setEnabled(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The labels, hint and button text are looked up by key through TextBinder, and the button's
     * content description reuses the button text.
     */
    public void initViews() {
        TextBinder.setText((TextView)findViewById(R.id.access_code_lost_label), "lostcode_label_lost_access_code");
        TextBinder.setHint((EditText)findViewById(R.id.access_code_lost_email_input), "lostcode_placeholder_email");
        TextBinder.setButtonText((LoopdContainerButton) findViewById(R.id.access_code_lost_submit_button), "lostcode_action_sendmail");

        emailInput = findViewById(R.id.access_code_lost_email_input);
        submitButton = findViewById(R.id.access_code_lost_submit_button);

        submitButton.setContentDescription(AppSettings.getString("lostcode_action_sendmail"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });
    }

    /**
     * An empty or malformed address shows a toast and starts no task; a valid one becomes the task
     * param under the tag "Lost Access Code".
     */
    private void validateAndSubmit() {
        String email = emailInput.getText().toString();
        if (StringUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getApplicationContext(),
                    AppSettings.getString("general_alert_message_provide_valid_email"),
                    Toast.LENGTH_SHORT).show();
        } else {
            BackgroundTaskUtil.execute(this, this, "Lost Access Code", email);
        }
    }

    /**
     * When finishAfter is true, closing the dialog also finishes the activity.
     */
    private void showMessage(String message, final boolean finishAfter) {
        MessageDialog.OnButtonClickListener buttonClickListener = new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(View view, MessageDialog messageDialog) {
                messageDialog.dismiss();
                if (finishAfter) {
                    finish();
                }
            }
        };
        AlertDialogHelper.show(this, false, "" ,message, AppSettings.getString("general_alert_button_ok"), buttonClickListener);
    }

}
