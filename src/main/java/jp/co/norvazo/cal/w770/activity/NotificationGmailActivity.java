/*
 * Discovers the device's Google accounts, gets a Gmail read-only OAuth token for each one, and
 * reads the sender addresses of new messages in a Gmail thread for a notification filter. An
 * AccountManager lookup fills the static accountNameList. For each name, a credential and a Gmail
 * client are cached in static maps, and an AsyncTask requests a token, storing any consent intent
 * in OAuthIntent. Consent intents are launched one at a time through startActivityForResult, and
 * onActivityResult chains on to the next one. A second, dialog-driven path counts approved and
 * unapproved accounts and reports the total to the host once every token task has finished. All of
 * this state is static and shared by every instance; g_Context must be the
 * NotificationDetailGMailActivity host, and setup must run before the show methods.
 */
package jp.co.norvazo.cal.w770.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.norvazo.cal.w770.R;
import jp.co.norvazo.cal.w770.model.ContactData;
import jp.co.norvazo.cal.w770.util.GmailNotification;
import jp.co.norvazo.cal.w770.util.Logger;
import jp.co.norvazo.cal.w770.util.SharedPrefs;

/**
 * Its Activity lifecycle methods only call super; the work runs through the public methods, which
 * act on the activity stored in g_Context.
 */
public class NotificationGmailActivity extends Activity{
    /**
     * Host activity that every dialog, cast and startActivityForResult call goes through; it is
     * cast to NotificationDetailGMailActivity and to Activity, so it must be that screen. It is
     * set by setup, or by setupAndCallGmailApi while still null.
     */
    private volatile Context g_Context = null;
    /**
     * Created on the thread of the first setup or setupAndCallGmailApi call, because new Handler()
     * binds to that thread's looper; the account callbacks and permission results post their
     * follow-up work through it.
     */
    private volatile static Handler handler = null;
    /**
     * Names of the Google accounts from the latest AccountManager lookup, replaced wholesale on
     * each lookup and reset to null when the network is down.
     */
    private volatile static String[] accountNameList = null;
    /**
     * Set true only after accountNameList has been filled; each lookup first sets it false, so
     * isGmailAccount and the read-access loops see no accounts while a lookup is in flight.
     */
    private volatile static boolean accountNameListEnable = false;
    /**
     * Consent intents keyed by account name, added when a token request throws
     * UserRecoverableAuthException and removed when a later token request succeeds; a non-empty
     * map means some account still needs the user's approval.
     */
    private volatile static HashMap<String, Intent> OAuthIntent = new HashMap<String, Intent>();
    /**
     * Credential per account name; the token tasks look up their credential here, so an entry must
     * be put before its task runs.
     */
    private volatile static HashMap<String, GoogleAccountCredential> h_credential = new HashMap<String, GoogleAccountCredential>();
    /**
     * Gmail client per account name, built over the matching credential and used by
     * getFromListByMessage.
     */
    private volatile static HashMap<String, Gmail> h_gmail = new HashMap<String, Gmail>();
    /**
     * Countdown of token tasks still running in the dialog flow: it is set to the account count
     * before the tasks start and decremented in each onPostExecute, so the last task to finish
     * sees zero and runs the completion step.
     */
    private volatile static int numberOfAccountsToCheck = 0;

    /**
     * Accounts whose token request failed in the dialog flow; onActivityResult decrements it for
     * each approval and enables the filter when it reaches zero.
     */
    public volatile static int notAllowedCount = 0;
    /**
     * Accounts whose token request succeeded in the dialog flow; if it is still zero at
     * completion, the filter is switched off.
     */
    public volatile static int allowedCount = 0;
    /**
     * Accounts still to walk for pending consent intents; each one launched is removed, so
     * onActivityResult moves on to the next.
     */
    private volatile static ArrayList<String> gmailAccountList = null;
    /**
     * Latch that lets showErrorAlert show its dialog at most once per dialog-flow run;
     * getGmailReadAccessAllForDlg resets it.
     */
    private volatile static boolean isErrorDlg = false;
    /**
     * Internal date, in epoch milliseconds, of the last message in the thread most recently read
     * by getFromListByMessage.
     */
    private volatile static long tempTimeStamp = 0;
    public Context getG_Context() {
        return g_Context;
    }

    static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    /**
     * Passed to the Google Play services error dialog that is shown when a token request reports
     * Play services unavailable.
     */
    static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    /**
     * Request code for consent intents; onActivityResult acts only on this code.
     */
    static final int REQUEST_AUTHORIZATION = 1003;
    static final int REQUEST_ACCOUNT_PICKER = 1004;
    /**
     * Request code for the GET_ACCOUNTS permission, and the only code onRequestPermissionsResult
     * handles.
     */
    static final int REQUEST_PERMISSION_ACCOUNT = 1005;

    /**
     * Builder for the approval prompt shown by showAlert; its OK button launches the first pending
     * consent intent.
     */
    private AlertDialog.Builder alert;
    /**
     * Builder for showMsgAlert; its OK button disables the host's filtering button.
     */
    private AlertDialog.Builder msgAlert;
    private AlertDialog.Builder oauthAlert;
    /**
     * Dialog last shown by showAlert or showMsgAlert; a new one is shown only when this is null or
     * no longer showing, so the two never stack.
     */
    public AlertDialog filterInfoDlg = null;
    /**
     * Non-null while a permission explanation dialog is open, which keeps showReqPermDialog from
     * opening a second one.
     */
    private Dialog reqPermDialog = null;

    public static long getTempTimeStamp() {
        return tempTimeStamp;
    }

    /**
     * Returns the distinct sender addresses of the thread's messages newer than timeStamp. It
     * returns null when userId is not a loaded account, the thread has no messages, or the request
     * fails. Example: with timeStamp 1000 and internal dates 900, 1100, 1200, reading from the end
     * collects the senders of 1200 and 1100, stops at 900, and sets tempTimeStamp to 1200.
     */
    public List<String> getFromListByMessage(String userId, String threadId, long timeStamp) throws IOException {
        Logger.enter();
        // A userId outside accountNameList is rejected before any API call is made.
        if(!isGmailAccount(userId)){
            Logger.v("Gmailアカウントへのメールではない:" + userId);
            return null;
        }
        Gmail service = h_gmail.get(userId);
        try{
            // The metadata format returns headers such as From without message bodies; execute
            // performs a blocking network call.
            com.google.api.services.gmail.model.Thread thread = service.users().threads().get(userId,threadId).setFormat("metadata").execute();
            Logger.v("Thread string: " + thread.toString());
            List<Message> messages = thread.getMessages();
            String from = null;
            if (messages == null) {
                Logger.v("Thread messages: " + null);
                return null;
            } else {
                List<String> fromList = new ArrayList<String>();
                Logger.v("ThreadLeng" + messages.size());
                //最後のメールから確認
                for(int i = messages.size() - 1; i >= 0; i--){
                    Message message = messages.get(i);
                    // The internal date is in epoch milliseconds, so it compares directly with
                    // timeStamp.
                    Date receive = new Date(message.getInternalDate());
                    //最後のスレッドを保存
                    if(i == messages.size() - 1) {
                        // Recorded before the cutoff check, so tempTimeStamp moves to the last
                        // message even when no message is newer than timeStamp.
                        tempTimeStamp = receive.getTime();
                    }
                    // The formatter is only for the log lines and renders both times in UTC.
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    df.setTimeZone(tz);
                    //タイムスタンプ以前の場合処理しない
                    if(receive.getTime() <= timeStamp) {
                        // Equal times count as already seen; the loop stops at the first old
                        // message found from the end, so messages before it in the list are never
                        // examined.
                        Logger.v(df.format(new Date(timeStamp)) + " > " + df.format(receive) + " (UTC) *invalid");
                        break;
                    }
                    Logger.v(df.format(new Date(timeStamp)) + " < " + df.format(receive) + " (UTC) *FILTERING TARGET");
                    //送信元アドレスを取得
                    from = getFromAddressFromMessage(message);
                    // A message without a usable From header adds null here.
                    fromList.add(from);
                }

                // The set removes duplicate senders, so the returned list holds each address once,
                // in no fixed order.
                Set<String> set = new HashSet<String>(fromList);
                fromList = new ArrayList<String>(set);
                return fromList;
            }
        }catch (UserRecoverableAuthIOException e){
            // Each failure path logs, calls GmailNotification.updateLastNotificationTime and
            // runGmailNotificationToWatch with g_Context, and returns null, so callers see a
            // failed read the same way as a thread without messages.
            e.printStackTrace();
            Logger.v("UserRecoverableAuthIOException: アカウントの許可設定がされていない。");
            GmailNotification.updateLastNotificationTime();
            GmailNotification.runGmailNotificationToWatch(g_Context);
            return null;
        }catch (SecurityException e){
            e.printStackTrace();
            Logger.v("その他例外");
            GmailNotification.updateLastNotificationTime();
            GmailNotification.runGmailNotificationToWatch(g_Context);
            return null;
        }catch (IOException io){
            io.printStackTrace();
            Logger.v("その他例外");
            GmailNotification.updateLastNotificationTime();
            GmailNotification.runGmailNotificationToWatch(g_Context);
            return null;
        }
    }

    /**
     * True while no account list is loaded or while at least one account lacks approval.
     */
    public static boolean isNotAllAllowed(){
        if(accountNameList == null || notAllowedCount>0) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns accountNameListEnable, which is true only once a lookup has filled accountNameList.
     */
    public static boolean isNoAccount(){
        return accountNameListEnable;
    }

    /**
     * Pulls the bare address from the first From header. It returns null when the message, its
     * payload, its headers or a From header is missing; the header name match is case-sensitive.
     */
    private String getFromAddressFromMessage(Message message){
        if(message == null){
            Logger.v("message: null");
            return null;
        }
        MessagePart messagePart = message.getPayload();
        if(messagePart == null){
            Logger.v("messagePart: null");
            return null;
        }
        List<MessagePartHeader> messagePartHeaders = messagePart.getHeaders();
        if(messagePartHeaders == null){
            Logger.v("messagePartHeaders: null");
            return null;
        }
        for(MessagePartHeader messagePartHeader: messagePartHeaders){
            if(messagePartHeader.getName().equals("From")){
                Logger.v("messagePartHeader: " + messagePartHeader.getName() + ":" + messagePartHeader.getValue());
                String from = messagePartHeader.getValue();
                // lastIndexOf takes the last bracket pair, so angle brackets inside a display name
                // do not cut the address; for a header of the form Name <box>, the result is box.
                int startIndex = from.lastIndexOf("<");
                int endIndex = from.lastIndexOf(">");
                // 山括弧がない場合はアドレスのみのヘッダ
                if(startIndex < 0 || endIndex <= startIndex){
                    // With no bracket pair, the whole header is the address, trimmed of
                    // surrounding spaces.
                    return from.trim();
                }
                from = from.substring(startIndex+1, endIndex);
                return from;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * sets up the handler and the alert dialogs
     */
    public void setup(Context context) {
        Logger.enter();
        // Replaces g_Context unconditionally, unlike setupAndCallGmailApi, which only fills it
        // when it is null.
        g_Context = context;

        // The handler from an earlier call is kept, so it stays on the thread that first created
        // it.
        if (handler == null) {
            handler = new Handler();
        }

        alert = new AlertDialog.Builder(g_Context);
        // The OK handler launches at most one consent intent. It walks the accounts in list order,
        // starts the first one with a pending intent, and keeps the rest in gmailAccountList,
        // where onActivityResult continues the walk.
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //OAuthIntent.size() > 0の場合はアカウント承認が必要
                if(OAuthIntent.size()>0){
                    Logger.d("[#659] OAuthIntent.size():" + OAuthIntent.size());
                    String[] accountNames = getAccountNames();
                    // A fresh copy, so removing launched accounts does not touch accountNameList.
                    gmailAccountList = new ArrayList<String>(Arrays.asList(accountNames));
                    for(String accName : accountNames) {
                        Intent reqAgreeIntent = OAuthIntent.get(accName);
                        if(reqAgreeIntent != null) {
                            // Removed before launching, so onActivityResult does not start the
                            // same intent again; the break right after stops the foreach from
                            // continuing over a list it just changed, which would throw
                            // ConcurrentModificationException.
                            gmailAccountList.remove(accName);
                            Logger.d("[#659] OAuth認証要求");
                            ((Activity)g_Context).startActivityForResult(reqAgreeIntent, NotificationGmailActivity.REQUEST_AUTHORIZATION);
                            break;
                        }
                    }
                }else{
                    Logger.d("[#659] OAuthIntent.size() < 0");
                }
                // アカウントパーミッションを付与を促す。
                updateGmailAccountListAndRequestGmailPermission(g_Context);
            }
        });
        // Not cancelable, so the dialog only closes through OK and its handler always runs.
        alert.setCancelable(false);
        // ダイアログの作成処理
        alert.create();

        msgAlert = new AlertDialog.Builder(g_Context);
        msgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((NotificationDetailGMailActivity) g_Context).setBtnFilteringDisable();
            }
        });
        msgAlert.setCancelable(false);
        msgAlert.create();
    }

    /**
     * Creates a credential, client and token task for every loaded account. When offline, it
     * instead shows the failure dialog, disables the host's filtering button and clears the
     * account list, so isGmailAccount returns false until the next lookup.
     */
    private void getGmailReadAccessAll(Context context) {
        Logger.enter();
        if(!GmailNotification.isConnectedNetwork(context)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(R.string.gmail_authentication_failure);
            alert.setPositiveButton(R.string.ok, null);
            alert.show();
            ((NotificationDetailGMailActivity) g_Context).setBtnFilteringDisable();
            accountNameListEnable = false;
            accountNameList = null;
            return;
        }
        if(accountNameListEnable == true) {
            for (String accountName : accountNameList) {
                getGmailReadAccessAndOAuthPermission(context, accountName);
            }
        }
    }

    /**
     * Starts one token task for the account on the AsyncTask executor; the account must already be
     * in h_credential, and the outcome shows up later in OAuthIntent rather than as a return
     * value.
     */
    private void getOAuthPermission(String accootName) {
        GetOAuthPermissionTask task = new GetOAuthPermissionTask();
        task.setAccountName(accootName);
        task.execute();
    }

    public void setupAndCallGmailApi(Context context, Notification notification, List<String> filteringList) {
        Logger.enter();
        if (g_Context == null) {
            Logger.d("[#659] g_Context = context");
            g_Context = context;
        }
        if (handler == null) {
            handler = new Handler();
        }
        // Cleared first, so the account list reads as absent until the callback below fills it
        // again.
        accountNameListEnable = false;
        final String[] features = new String[] {"service_mail"};

        //パーミッションの確認
        if(PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //許可されていない場合
            showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, g_Context.getString(R.string.info_perm_msg_contact));
        }

        // AccountManager runs the lookup asynchronously; with a null handler, the callback runs on
        // the main thread once the result is ready. The READ_CONTACTS prompt above does not hold
        // this lookup back.
        AccountManager.get(context).getAccountsByTypeAndFeatures(
                "com.google",
                features,
            new AccountManagerCallback<Account[]>() {
                        @Override
                        public void run(AccountManagerFuture<Account[]> future) {
                            try {
                                Logger.enter();
                                final Account[] accounts = future.getResult();
                                if(accounts != null && accounts.length > 0) {
                                    Logger.enter();
                                    // The array is sized and filled before accountNameListEnable
                                    // is set, so readers gated on the flag see a complete list.
                                    accountNameList = new String[accounts.length];
                                    for(int i = 0;i < accounts.length;i++) {
                                        accountNameList[i] = accounts[i].name;
                                        Logger.v("accountName:" + accountNameList[i]);
                                    }
                                    accountNameListEnable = true;
                                    // Posted rather than called, so the credential and token setup
                                    // runs after this callback returns.
                                    handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         // アカウントパーミッションを付与を促す。
                                         getGmailReadAccessAll(g_Context);
                                     }
                                 });
                                } else {
                                    // With no matching account, the host is told there is no
                                    // account, filtering is disabled, and no token work starts.
                                    Logger.v("gmail account is nothing.");
                                    ((NotificationDetailGMailActivity) g_Context).noAccount = true;
                                    ((NotificationDetailGMailActivity) g_Context).setBtnFilteringDisable();
                                }
                            } catch (OperationCanceledException | IOException | SecurityException |AuthenticatorException e) {
                                // Cancellation, I/O, security and authenticator failures all end
                                // in the same message dialog.
                                e.printStackTrace();
                                showMsgAlert(R.string.gmail_failure_to_obtain_account);
                            }
                        }
                    }, null);
    }
        /**
         * Handles the return from a consent screen, then launches the next pending consent intent,
         * so accounts are approved one at a time. Example: with two accounts pending and
         * notAllowedCount at 2, approving the first gives 1 and starts the second; approving that
         * one gives 0 and enables the filter.
         */
        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            Logger.enter();
            // RESULT_OK counts one approval. RESULT_CANCELED only marks the host as having no
            // account when every loaded account is still unapproved, that is, when
            // accountNameList's length equals notAllowedCount.
            if(requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
                // Decremented before the account name is checked, so an approval without a name
                // still lowers the count.
                notAllowedCount--;
                // authAccount is AccountManager's account-name key in the returned intent.
                String accountName = data.getStringExtra("authAccount");
                if(accountName != null) {
                    // Requests the token again now that consent is given; a success removes the
                    // account from OAuthIntent.
                    getOAuthPermission(accountName);
                    Logger.enter();
                    //すべてのアカウントの認証に成功した場合
                    if(notAllowedCount == 0){
                        ((NotificationDetailGMailActivity)g_Context).setNotificationFilterEnable(true);
                        SharedPrefs.storeNotificationFilterEnableGmail((NotificationDetailGMailActivity)g_Context, true);
                    }
                }
            }else if(requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_CANCELED && isNotAllAllowed() && accountNameList != null && accountNameList.length == notAllowedCount) {
                ((NotificationDetailGMailActivity) g_Context).noAccount = true;
                ((NotificationDetailGMailActivity) g_Context).setBtnFilteringDisable();
            }

            // Runs after either branch, so a cancelled consent screen also moves on to the next
            // pending account.
            for(String accName : gmailAccountList) {
                Intent reqAgreeIntent = OAuthIntent.get(accName);
                if(reqAgreeIntent != null) {
                    gmailAccountList.remove(accName);
                    Logger.d("[#659] OAuth認証要求");
                    ((Activity)g_Context).startActivityForResult(reqAgreeIntent, NotificationGmailActivity.REQUEST_AUTHORIZATION);
                    break;
                }
            }
        }
        /**
         * Builds a read-only Gmail credential and client for one account and caches both under the
         * account name, replacing any earlier entries. It then starts the token task, which needs
         * the credential just stored.
         */
        private void getGmailReadAccessAndOAuthPermission(Context context, String accName){
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/gmail.readonly"));
            credential.setSelectedAccountName(accName);
            h_credential.put(accName, credential);
            Gmail gmail = getGmailService(credential);
            h_gmail.put(accName, gmail);
            getOAuthPermission(accName);
        }

        /**
         * Uses the root URL from the system property w770.gmail.url when it is set, and the Gmail
         * default otherwise.
         */
        private Gmail getGmailService(GoogleAccountCredential credential) {
            return new Gmail.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                    .setRootUrl(System.getProperty("w770.gmail.url", Gmail.DEFAULT_ROOT_URL))
                    .build();
        }

        /**
         * Returns true when GET_ACCOUNTS is already granted. Otherwise it opens the explanation
         * dialog, unless one is already open, and returns false; the dialog's yes button requests
         * the permission under REQUEST_PERMISSION_ACCOUNT.
         */
        private boolean getSystemPermissionAndRequestAccountList(Context context) {
            boolean retVal = false;
            //パーミッションの確認
            if(PermissionChecker.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                //許可されていない場合
                showReqPermDialog(REQUEST_PERMISSION_ACCOUNT, new String[]{Manifest.permission.GET_ACCOUNTS}, g_Context.getString(R.string.info_perm_msg_contact));
            }else{
                retVal = true;
            }

            return retVal;
        }

    /**
     * Only GET_ACCOUNTS results are handled, and an empty grantResults array, as for an
     * interrupted request, is ignored. A grant reruns the account lookup and a denial asks again;
     * both are posted so they run after this callback returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == REQUEST_PERMISSION_ACCOUNT && grantResults.length > 0){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //許可された場合
                // アカウントパーミッションを付与を促す。
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGmailAccountListAndRequestGmailPermission(g_Context);
                    }
                });
            }else{
                //拒否された場合
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getSystemPermissionAndRequestAccountList(g_Context);
                    }
                });
            }
        }
    }
    /**
     * This works like setupAndCallGmailApi, except that it clears noAccount when accounts are
     * found.
     */
    public void updateGmailAccountListAndRequestGmailPermission(Context context) {
        Logger.enter();
        accountNameListEnable = false;
        final String[] features = new String[] {"service_mail"};

        //パーミッションの確認
        if(PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            //許可されていない場合
            showReqPermDialog(101, new String[]{Manifest.permission.READ_CONTACTS}, g_Context.getString(R.string.info_perm_msg_contact));
        }

        AccountManager.get(context).getAccountsByTypeAndFeatures(
            "com.google",
            features,
            new AccountManagerCallback<Account[]>() {
                        @Override
                        public void run(AccountManagerFuture<Account[]> future) {
                            try {
                                Logger.enter();
                                final Account[] accounts = future.getResult();
                                if(accounts != null && accounts.length > 0) {
                                    Logger.enter();
                                    accountNameList = new String[accounts.length];
                                    for(int i = 0;i < accounts.length;i++) {
                                        accountNameList[i] = accounts[i].name;
                                        Logger.v("accountName:" + accountNameList[i]);
                                    }
                                    accountNameListEnable = true;
                                    ((NotificationDetailGMailActivity) g_Context).noAccount = false;
                                    // The posted task uses the context argument, not g_Context,
                                    // for the network check and the credentials.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getGmailReadAccessAll(context);
                                        }
                                    });
                                } else {
                                    Logger.v("gmail account is nothing.");
                                    ((NotificationDetailGMailActivity) g_Context).noAccount = true;
                                    ((NotificationDetailGMailActivity) g_Context).setBtnFilteringDisable();
                                }
                            } catch (OperationCanceledException | IOException | SecurityException |AuthenticatorException e) {
                                e.printStackTrace();
                                showMsgAlert(R.string.gmail_failure_to_obtain_account);
                            }
                        }
                    }, null);
        }

    /**
     * Exact, case-sensitive match of the address against the loaded account names; returns false
     * for null or while no list is loaded.
     */
    public boolean isGmailAccount(String eMailAdress){
        boolean ret = false;
        if(eMailAdress == null){
            return ret;
        }
        if(accountNameListEnable == true) {
            for (int i = 0; i < accountNameList.length; i++) {
                if (accountNameList[i].equals(eMailAdress)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing when the host is finishing or another info dialog is open. Otherwise it sets
     * the message on the shared builder and keeps the shown dialog in filterInfoDlg.
     */
    public void showMsgAlert(int id){
        if(((NotificationDetailGMailActivity)g_Context).isFinishing()){
            return;
        }
        if(filterInfoDlg == null || !filterInfoDlg.isShowing()) {
            msgAlert.setMessage(id);
            filterInfoDlg = msgAlert.show();
        }
    }

    /**
     * Prompts for approval only while some account is unapproved; the OK handler set in setup then
     * starts the consent flow, so setup must have built alert first.
     */
    public void showAlert(int id){
        Logger.d("[#659] notAllowedCount : " + notAllowedCount + " filterInfoDlg : " + filterInfoDlg);
        if(notAllowedCount > 0 ) {
            if(filterInfoDlg == null || !filterInfoDlg.isShowing()) {
                alert.setMessage(id);
                filterInfoDlg = alert.show();
            }
        }
    }

    /**
     * Shows the authentication failure dialog at most once per latch reset; it waits while an info
     * dialog is open, but it is not itself tracked in filterInfoDlg.
     */
    public void showErrorAlert(Context context){
        if(!isErrorDlg){
            if(filterInfoDlg == null || !filterInfoDlg.isShowing()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage(R.string.gmail_authentication_failure);
                alert.setPositiveButton(R.string.ok, null);
                alert.show();
                isErrorDlg = true;
            }
        }
    }

    /**
     * Dialog-flow version of the account lookup. It checks each account's token and, once all
     * checks finish, reports the number of unapproved accounts to the host through
     * VerificationOfTargetAccountCompleted, or -1 when there is no account.
     */
    public void updateGmailAccountListAndRequestGmailPermissionForDlg(Context context) {
        Logger.enter();
        accountNameListEnable = false;
        final String[] features = new String[] {"service_mail"};

        //パーミッションの確認
        PermissionChecker.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);

        //ネットワークがつながっていない場合error表示
        if(SharedPrefs.getNotificationGmail(context) && SharedPrefs.getNotificationFilterEnableGmail(context) && !GmailNotification.isConnectedNetwork(context)){
            // When Gmail notification and its filter are both switched on but the device is
            // offline, the error is shown and the filter is switched off and saved; the lookup
            // below still runs.
            showErrorAlert(context);
            ((NotificationDetailGMailActivity) context).setNotificationFilterEnable(false);
            SharedPrefs.storeNotificationFilterEnableGmail(context, false);
        }

        AccountManager.get(context).getAccountsByTypeAndFeatures(
           "com.google",
           features,
            new AccountManagerCallback<Account[]>() {
               @Override
               public void run(AccountManagerFuture<Account[]> future) {
                   try {
                       Logger.enter();
                       final Account[] accounts = future.getResult();
                       if(accounts != null && accounts.length > 0) {
                           Logger.enter();
                           accountNameList = new String[accounts.length];
                           // Set before any task starts, so no onPostExecute can reach zero early.
                           numberOfAccountsToCheck = accountNameList.length;
                           for(int i = 0;i < accounts.length;i++) {
                               accountNameList[i] = accounts[i].name;
                               Logger.v("accountName:" + accountNameList[i]);
                           }
                           accountNameListEnable = true;
                           ((NotificationDetailGMailActivity) g_Context).noAccount = false;
                           handler.post(new Runnable() {
                               @Override
                               public void run() {
                                   getGmailReadAccessAllForDlg(context);
                               }
                           });
                       } else {
                           Logger.v("gmail account is nothing.");
                           //候補リスト画面でVerificationOfTargetAccountCompletedを呼び出している場合パラメータを-1にする
                           ((NotificationDetailGMailActivity) g_Context).noAccount = true;
                           handler.post(new Runnable() {
                               @Override
                               public void run() {
                                   ((NotificationDetailGMailActivity) g_Context).VerificationOfTargetAccountCompleted(-1);
                               }
                           });
                       }
                   } catch (OperationCanceledException | IOException | SecurityException |AuthenticatorException e) {
                       e.printStackTrace();
                       showMsgAlert(R.string.gmail_failure_to_obtain_account);
                   }
               }
           }, null);
    }
    /**
     * Fetches a token for one account off the main thread and leaves the outcome in OAuthIntent
     * rather than returning it; accountName must be set before execute.
     */
    class GetOAuthPermissionTask extends AsyncTask<Void, Void, Void> {
        String accountName = null;
        public void setAccountName(String accountName){
            this.accountName = accountName;
        }
        @Override
        protected Void doInBackground(Void... params) {
            Logger.enter();
            try {
                // getToken blocks on network and Play services, and h_credential must hold an
                // entry for accountName.
                h_credential.get(accountName).getToken();
                Logger.d("[#659] OAuth認証getToken:" + accountName);
                // A success clears any consent intent left by an earlier attempt.
                OAuthIntent.remove(accountName);
                Logger.v("getToken:" + accountName);
            } catch (GooglePlayServicesAvailabilityException e) {
                Logger.enter();
                Logger.d("[#659] GooglePlayServicesAvailabilityException");
                e.getConnectionStatusCode();
                ((Activity)g_Context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.enter();
                        // Runs on the UI thread because it shows a dialog; only a user-resolvable
                        // status gets the Play services resolution dialog.
                        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                        int result = apiAvailability.isGooglePlayServicesAvailable(((Activity) g_Context));
                        if (result != ConnectionResult.SUCCESS) {
                            if (apiAvailability.isUserResolvableError(result)) {
                                apiAvailability.getErrorDialog(((Activity) g_Context), result, NotificationGmailActivity.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR).show();
                            }
                        }
                    }
                });
            } catch (UserRecoverableAuthException e) {
                Logger.enter();
                Logger.d("[#659] getToken ng");
                // The exception carries the consent screen, which the alert's OK handler and
                // onActivityResult launch later.
                OAuthIntent.put(accountName, e.getIntent());
            } catch (IOException | GoogleAuthException e) {
                // Other token failures are only logged, and the account gets no consent intent.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * When offline, it clears the account list quietly and starts no token tasks.
     */
    private void getGmailReadAccessAllForDlg(Context context) {

        Logger.enter();
        if(!GmailNotification.isConnectedNetwork(context)) {
            //Networkがつながっていない場合
            accountNameListEnable = false;
            accountNameList = null;
            return;
        }

        Logger.d("[#659] accountNameListEnable : " + accountNameListEnable);
        if(accountNameListEnable == true) {
            // The counters and the error latch are reset before the tasks start, so this run's
            // tallies do not mix with an earlier run's.
            notAllowedCount = 0;
            allowedCount = 0;
            isErrorDlg = false;
            for (String accountName : accountNameList) {
                getGmailReadAccessAndOAuthPermissionForDlg(context, accountName);
            }
        }
    }

    /**
     * Same setup as getGmailReadAccessAndOAuthPermission, but with the counting task, so the last
     * task to finish can report the totals.
     */
    private void getGmailReadAccessAndOAuthPermissionForDlg(Context context, String accName){
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/gmail.readonly"));
        credential.setSelectedAccountName(accName);
        h_credential.put(accName, credential);
        Gmail gmail = getGmailService(credential);
        h_gmail.put(accName, gmail);
        GetOAuthPermissionTaskForDlg getOAuthPermissionTaskForDlg = new GetOAuthPermissionTaskForDlg();
        getOAuthPermissionTaskForDlg.setAccountName(accName);
        getOAuthPermissionTaskForDlg.setContext(context);
        Logger.d("[#659] getOAuthPermissionTaskForDlg.execute()");
        getOAuthPermissionTaskForDlg.execute();
    }
    /**
     * Token task for the dialog flow. doInBackground returns true on any failure and false on
     * success, and onPostExecute tallies the result on the main thread.
     */
    class GetOAuthPermissionTaskForDlg extends AsyncTask<Boolean, Boolean, Boolean> {
        String accountName = null;
        Context context = null;

        public void setAccountName(String accountName){
            this.accountName = accountName;
        }
        public void setContext(Context context){ this.context = context;}
        @Override
        protected Boolean doInBackground(Boolean... params) {
            Logger.enter();
            try {
                h_credential.get(accountName).getToken();
                // Counted on the background thread right after a successful token request.
                allowedCount++;
                Logger.d("[#659] OAuth認証getToken:" + accountName);
                OAuthIntent.remove(accountName);
                Logger.v("getToken:" + accountName);
            } catch (GooglePlayServicesAvailabilityException e) {
                Logger.enter();
                e.getConnectionStatusCode();
                ((Activity)g_Context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.enter();
                        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                        int result = apiAvailability.isGooglePlayServicesAvailable(((Activity) g_Context));
                        if (result != ConnectionResult.SUCCESS) {
                            if (apiAvailability.isUserResolvableError(result)) {
                                apiAvailability.getErrorDialog(((Activity) g_Context), result, NotificationGmailActivity.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR).show();
                            }
                        }
                    }
                });
                Logger.d("[#659] GooglePlayServicesAvailabilityException");
                // Each failure path returns true so that onPostExecute can count the account as
                // not allowed.
                return true;
            } catch (UserRecoverableAuthException e) {
                Logger.enter();
                OAuthIntent.put(accountName, e.getIntent());
                Logger.d("[#659] UserRecoverableAuthException");
                return true;
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
                Logger.d("[#659] IOException | GoogleAuthException");
                return true;
            }
            Logger.d("[#659] return false");
            return false;
        }

        /**
         * Runs on the main thread after each task, so these counter updates happen one at a time.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            numberOfAccountsToCheck--;
            // Counts a failure only while notAllowedCount differs from the number of pending
            // consent intents. Example: if the first task fails with a consent intent, the size 1
            // lifts the count from 0 to 1; if the next task then fails with an I/O error, the size
            // is still 1 and matches the count, so that failure is not counted.
            if (result && OAuthIntent.size() != notAllowedCount) {
                // アプリに対する権限を持たないアカウントの数を増やす。
                notAllowedCount++;
                Logger.d("[#659] notAllowedCount++");
            }

            // 全てのアカウントに対する確認が終わっていない場合、処理を終了させる。
            if (numberOfAccountsToCheck > 0) {
                return;
            }
            // Everything from here runs once, in the last task to finish.
            Logger.i("Allowed accounts: " + allowedCount +  ", not allowed accounts: " + notAllowedCount);
            // アカウントの一覧を取得し終え、権限を取得させるところまで完了したときに処理する内容を設定する。
            if (!(((NotificationDetailGMailActivity)g_Context).isFinishing())) {
                ((NotificationDetailGMailActivity) g_Context).VerificationOfTargetAccountCompleted(notAllowedCount);
            }

            // With no mail contacts, the filter is switched off and saved without the error
            // dialog. Otherwise, it is switched off with the error dialog when no account was
            // approved or any account was not.
            List<ContactData> mailAddress = GmailNotification.getMailContactList(g_Context);
            if(mailAddress == null || mailAddress.isEmpty()){
                ((NotificationDetailGMailActivity) context).setNotificationFilterEnable(false);
                SharedPrefs.storeNotificationFilterEnableGmail(context, false);
            }else {
                //googleアカウント認証が全て認証ができなかった時の処理
                if (allowedCount == 0 || notAllowedCount > 0) {
                    ((NotificationDetailGMailActivity) context).setNotificationFilterEnable(false);
                    SharedPrefs.storeNotificationFilterEnableGmail(context, false);
                    if (!(((NotificationDetailGMailActivity) g_Context).isFinishing())) {
                        showErrorAlert(context);
                    }
                }
            }
        }
    }
    /**
     * Returns the shared array itself, which is null until a lookup succeeds or after an offline
     * reset.
     */
    public String[] getAccountNames() { return accountNameList; }
    /**
     * Returns the live shared map, not a copy.
     */
    public HashMap<String, Gmail> getGmailMap() { return h_gmail; }
    /**
     * Returns null for an account whose credential has not been built.
     */
    public GoogleAccountCredential getCredential(String accountName) { return h_credential.get(accountName); }

    // パーミッションが許可されていない場合にダイアログを出す
    protected void showReqPermDialog(final int requestCode, final String request[], String msgString){
        // Allows only one explanation dialog at a time; tapping yes requests the permissions under
        // requestCode.
        if(reqPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(g_Context);

            builder.setMessage(msgString);
            builder.setPositiveButton(
                    g_Context.getString(R.string.yes),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            //許可ダイアログを出す
                            ActivityCompat.requestPermissions((Activity) g_Context, request, requestCode);
                            // Cleared so that a later missing permission can open a fresh dialog.
                            reqPermDialog = null;
                        }
                    }
            );
            builder.setCancelable(false); // 戻るキャンセルを無効に
            reqPermDialog = builder.create();
            if(!reqPermDialog.isShowing()){
                reqPermDialog.show();
            }
        }
    }
}
