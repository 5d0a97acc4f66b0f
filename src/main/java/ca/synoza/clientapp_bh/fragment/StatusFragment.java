/*
 * Shows the user's ticket count, pass value, service status and NFC availability. Each onStart
 * runs GetUserInfoTask. If an Authorization header is present, the task fetches user info JSON and
 * fills in the values. Without one, it sets the ticket count to 0 and then reports an error
 * status. Long-pressing any of the four containers opens an information dialog; the service text
 * comes from the ARG_STATUS_MESSAGE argument. The task's fields read mView when the task is built,
 * so a task must be created only after onCreateView has run.
 */
package ca.synoza.clientapp_bh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.synoza.clientapp_bh.R;
import ca.synoza.utils.AppConstants;
import ca.synoza.utils.HttpHelper;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusFragment extends Fragment {

    /**
     * Argument key for the message shown when the service container is long-pressed.
     */
    public static final String ARG_STATUS_MESSAGE = "StatusFragment.ARG_STATUS_MESSAGE";

    private View mView;

    public StatusFragment() {
        // Required empty public constructor
    }

    private View passView,ticketView,statusView,touchpassView;
    /**
     * Task of the current start; onStart replaces it and onStop cancels it.
     */
    private GetUserInfoTask loadTask;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_status, container, false);
        passView = mView.findViewById(R.id.pass_container);
        ticketView = mView.findViewById(R.id.ticket_container);
        statusView = mView.findViewById(R.id.service_container);
        touchpassView = mView.findViewById(R.id.touchpass_container);
        // One listener for all four containers; onLongClick tells them apart by comparing view
        // identity.
        final View.OnLongClickListener listener = new PopupOnLongClick();
        passView.setOnLongClickListener(listener);
        ticketView.setOnLongClickListener(listener);
        statusView.setOnLongClickListener(listener);
        touchpassView.setOnLongClickListener(listener);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task runs on each start, so the figures refresh whenever the fragment becomes
        // visible; onStop cancels it, so a late answer never reaches a fragment that has left.
        loadTask = new GetUserInfoTask();
        loadTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        loadTask.cancel(true);
    }


    private class PopupOnLongClick implements View.OnLongClickListener{
        /**
         * Built once per listener against the activity at that time; each press sets its message
         * and shows a new dialog.
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        public PopupOnLongClick() {}

        @Override
        public boolean onLongClick(View v) {
            if(v == touchpassView)
                builder.setMessage(R.string.info_nfc);
            else if(v == statusView)
                builder.setMessage(getArguments().getString(ARG_STATUS_MESSAGE));
            else if(v == ticketView)
                builder.setMessage(R.string.info_ticketview);
            else if(v == passView)
                builder.setMessage(R.string.info_passview);

            builder.show();
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is consumed here with no action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * These initialisers run when onStart builds the task, so they pick up the views of the
         * current mView.
         */
        private TextView mTicketCount = mView.findViewById(R.id.ticket_value);
        private TextView mPassDuration = mView.findViewById(R.id.pass_value);
        private TextView mServiceStatus = mView.findViewById(R.id.service_status_value);
        private TextView mTouchpassStatus = mView.findViewById(R.id.touchpass_status_value);


        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;

            // With no token, no request is made; the view changes go through runOnUiThread because
            // this method runs off the UI thread.
            final String authToken = AppConstants.AuthHeaders.get("Authorization");
            if(authToken == null){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mTicketCount.setText("0");
                        mServiceStatus.setTextColor(0xFF527038);
                    }
                });
            }
            else {
                try {
                    final URL url = new URL("https://api.service.example/api/users/info/");

                    // Any caught failure leaves response null, which onPostExecute shows as the
                    // red error status.
                    response = new JSONObject(HttpHelper.sendRequest(url, "GET", null, AppConstants.AuthHeaders));

                } catch (JSONException | MalformedURLException e) {
                    e.printStackTrace();
                } catch (SocketException e) {
                    Log.w("USRINF", "Could not connect, userinfo not loaded");
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject userInfo) {
            // NFC is checked on every result, even a failed one; a device without NFC gives a null
            // adapter and shows unavailable.
            final NfcManager manager = (NfcManager) getActivity().getSystemService(Context.NFC_SERVICE);
            final NfcAdapter adapter = manager.getDefaultAdapter();
            if(adapter != null && adapter.isEnabled())
                mTouchpassStatus.setText(R.string.available);
            else {
                mTouchpassStatus.setText(R.string.unavailable);
                mTouchpassStatus.setTextColor(0xffff0000);
            }

            if(userInfo != null) {
                try {
                    // Negative counts are clamped, so a "ticket" of -3 shows "0". A missing key
                    // throws, and the earlier texts stay.
                    Integer nTicket = userInfo.getInt("ticket");
                    if(nTicket < 0)
                        nTicket = 0;
                    Integer nPass = userInfo.getInt("pass");
                    if(nPass < 0)
                        nPass = 0;
                    // Formatted with the default locale.
                    mTicketCount.setText(String.format("%d", nTicket));
                    mPassDuration.setText(String.format("%d", nPass));
                    mServiceStatus.setText(R.string.btn_active);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // A null result covers the no-token case, a failed connection and unreadable JSON
                // alike.
                mServiceStatus.setTextColor(0xffff0000);
                mServiceStatus.setText(R.string.error);

            }
        }
    }

}
