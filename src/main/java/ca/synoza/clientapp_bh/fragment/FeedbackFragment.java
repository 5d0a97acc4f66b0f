/*
 * A form for sending feedback: a spinner of feedback types, a text box and a send button. Pressing
 * send shows a progress dialog and starts SubmitFeedbackTask. The task reads the widgets on the UI
 * thread, then posts a JSON body with type, feedback and platform to the feedback endpoint with
 * the shared auth headers. It reports the outcome in a toast. Cancelling the dialog cancels the
 * task. The dialog is made once per view and dismissed in onDestroyView.
 */
package ca.synoza.clientapp_bh.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ca.synoza.clientapp_bh.R;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.HttpHelper;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {
    Spinner spinner;
    EditText text;
    ProgressDialog progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_feedback, container, false);
        spinner = mView.findViewById(R.id.feedback_spinner);
        text = mView.findViewById(R.id.feedback_text);
        // Entries come from the feedback_types string array; onPreExecute casts the selected item
        // to String.
        spinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.feedback_types, R.layout.support_simple_spinner_dropdown_item));
        mView.findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback(v);
            }
        });
        // One dialog per view, shown and hidden again for every submission.
        progress = new  ProgressDialog(getActivity());
        progress.setTitle("Sending feedback");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog's window belongs to the activity, so it goes with the view, not just hidden.
        progress.dismiss();
    }

    public void submitFeedback(View v){
        progress.show();
        // Each press sets a new cancel listener, so cancelling the dialog stops only the most
        // recent task.
        final AsyncTask async = new SubmitFeedbackTask().execute();
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once
                // doInBackground returns.
                async.cancel(true);
            }
        });
    }

    private class SubmitFeedbackTask extends AsyncTask<Void, Void, String>{
        String type, feedback;
        Context context;

        /**
         * Reads the widgets here on the UI thread, since doInBackground must not touch views. The
         * result is told through the application, which outlives a screen that is left meanwhile.
         */
        @Override
        protected void onPreExecute() {
            type = (String) spinner.getSelectedItem();
            feedback = text.getText().toString();
            context = getActivity().getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject send = new JSONObject();
                send.put("type", type);
                send.put("feedback", feedback);
                send.put("platform", "android");
                URL feedback = new URL("https://api.service.example/api/feedback/");
                // Checks for cancellation just before sending, so a task cancelled by then makes
                // no network call.
                return isCancelled() ? null : HttpHelper.sendRequest(feedback, "POST", send.toString(), AppConstants.AuthHeaders);
            } catch (MalformedURLException | JSONException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                Log.e("FEEDBACK", "Socket Exception");
            }
            // Marker for a bad URL, JSON or socket failure; onPostExecute matches this exact
            // string.
            return "ERR";
        }

        @Override
        protected void onCancelled(String result) {
            // hide keeps the dialog for the next submission; only onDestroyView dismisses it.
            progress.hide();
            Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(String s) {
            // Any other result, including the server's reply, counts as sent and clears the text
            // box.
            if("ERR".equals(s))
                Toast.makeText(context, "ERROR: Couldn't send feedback. Try again later.",
                    Toast.LENGTH_LONG).show();
            else {
                text.setText("");
                Toast.makeText(context, "Feedback sent successfully.", Toast.LENGTH_LONG).show();
            }
            progress.hide();
        }

    }
}
