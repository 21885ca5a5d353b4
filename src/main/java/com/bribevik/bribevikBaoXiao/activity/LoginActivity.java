/*
 * Runs the phone-and-password login. Fields are injected by BaseActivity, prefilled from the last
 * saved user name or from extras, and offered earlier names as suggestions. Pressing login
 * validates the input, then fetches the list of servers for that phone number; a single server is
 * used directly, and several open a picker. performLogin saves the user name and server, stores a
 * check URL carrying the MD5 of the password, and opens MainActivity, closing this screen.
 * Register and forgot-password open RegisterActivity and, on return, put the phone number back in
 * the field.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bribevik.bribevikBaoXiao.R;
import com.bribevik.bribevikBaoXiao.util.AppUtils;
import com.bribevik.bribevikBaoXiao.util.StatusBarUtils;
import com.bribevik.bribevikBaoXiao.bean.ServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.username)
    private AutoCompleteTextView usernameInput;
    @ViewInject(R.id.password)
    private EditText passwordInput;

    /**
     * Set from the chosen server just before performLogin reads it, and cleared when
     * RegisterActivity returns successfully.
     */
    private String serverUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.initStatusBar(context);
        AppUtils.addSpaceFilter(usernameInput);
        AppUtils.addSpaceFilter(passwordInput);
        usernameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

        String lastUserName = AppUtils.getLastUserName(context);
        usernameInput.setText(lastUserName);
        // Extras sent by LoginitActivity after registration override the remembered name and also
        // fill in the password.
        if (getIntent().hasExtra("phone")) {
            usernameInput.setText(getIntent().getStringExtra("phone"));
            passwordInput.setText(getIntent().getStringExtra("pwd"));
        }

        usernameInput.setThreshold(1);// 输入1个字符后开始弹出数据选择列表
        Set<String> names = AppUtils.getUserNameSet(context);

        // Copies the stored set into a list for the adapter, so the set's iteration order decides
        // the suggestion order.
        List<String> nameList = new ArrayList<>();
        for (String name : names) {
            nameList.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_list_item_1, nameList);
        usernameInput.setAdapter(adapter);

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
    }

    /**
     * Checks for an empty phone number, then its format, then an empty password, toasting the
     * first failure and stopping; only input that passes all three reaches fetchServerAddress.
     */
    @Event({R.id.loginButton})
    private void login(View view) {
        String username = this.usernameInput.getText().toString();
        String password = this.passwordInput.getText().toString();

        if (TextUtils.isEmpty(username)) {
            AppUtils.showToast(context, "手机号码不能为空");
            return;
        } else if (!AppUtils.isPhoneNumber(username)) {
            AppUtils.showToast(context, "手机号格式不对");
            return;
        }

        if (TextUtils.isEmpty(password)) {
            AppUtils.showToast(context, "密码不能为空！");
            return;
        }

        fetchServerAddress();
    }

    /**
     * Reads the fields again and repeats the phone checks but not the password check. The request
     * is asynchronous, and its callbacks run on the main thread, so they may touch views and show
     * dialogs.
     */
    private void fetchServerAddress() {
        final String username = this.usernameInput.getText().toString();
        final String password = this.passwordInput.getText().toString();

        if (TextUtils.isEmpty(username)) {
            AppUtils.showToast(context, "手机号码不能为空");
            return;
        } else if (!AppUtils.isPhoneNumber(username)) {
            AppUtils.showToast(context, "手机号格式不对");
            return;
        }

        // The phone number is appended as the mobile query parameter; it has already passed the
        // phone-number check.
        RequestParams requestParams = new RequestParams("https://sys.expense.example/auth/choseServer1.do?mobile=" + username);
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("\u670d\u52a1\u5668\u5730\u5740==", result);
                Gson gson = new GsonBuilder().create();
                // A JSON object with a list array is expected; if list is missing or null, servers
                // becomes null and the error toast is shown.
                JsonObject json = gson.fromJson(result, JsonObject.class);

                JsonElement listElement = json.get("list");

                List<ServerAddress> servers = gson.fromJson(listElement, new TypeToken<List<ServerAddress>>() {
                }.getType());

                // With zero servers a toast is shown, with one it is used at once, and with more a
                // parallel array of names is built, so that picker index i matches servers.get(i).
                if (servers == null || servers.isEmpty()) {
                    AppUtils.showToast(context, "获取服务器地址异常");
                } else if (servers.size() == 1) {
                    serverUrl = servers.get(0).getUrl();
                    performLogin(username , password);
                } else {
                    String[] serverNames = new String[servers.size()];

                    for (int i = 0; i < serverNames.length; i++) {
                        serverNames[i] = servers.get(i).getServer_name();
                    }
                    showServerPicker(serverNames, servers);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("getServerError===", ex.toString());
                AppUtils.showToast(context, "获取服务器地址异常");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog is hidden in every case.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * The picker cannot be cancelled, so a server must be chosen. The first entry is preselected,
     * but nothing happens until a tap, which closes the dialog and logs in against that server.
     */
    private void showServerPicker(String[] serverNames, final List<ServerAddress> servers) {
        final String username = this.usernameInput.getText().toString();
        final String password = this.passwordInput.getText().toString();
        new AlertDialog.Builder(context)
                .setTitle("选择服务器")
                .setSingleChoiceItems(serverNames, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        serverUrl = servers.get(which).getUrl();
                        performLogin(username,password);
                        Log.i("服务器==", servers.get(which).getUrl());
                    }
                }).setCancelable(false).show();
    }

    /**
     * Clears the stored cookie, records the user name for suggestions and as the last user, saves
     * the server, and stores the check URL through setRememberMe. No request is sent here;
     * MainActivity is opened straight away.
     */
    private void performLogin(String username , String password ){
        loadingDialog.show();
        // clear last login cookie
        AppUtils.setCookie(context, "");
        // save username
        AppUtils.addUserName(context, username);
        AppUtils.setLastUserName(context, username);

        AppUtils.setServerUrl(context, serverUrl);

        // With serverUrl S and phone P the result is
        // S/app/bx/check?mobile=P&check=md5(password)&remember-me=true.
        String checkUrl = serverUrl + "/app/bx/check?mobile=" + username
                + "&check=" + AppUtils.md5(password)
                + "&remember-me=true";
        AppUtils.setRememberMe(context, checkUrl);
        openMainScreen();
    }

    /**
     * Starts MainActivity first, then dismisses the dialog and finishes, so pressing back does not
     * return to login.
     */
    private void openMainScreen() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        loadingDialog.dismiss();
        finish();
    }

    @Event({R.id.forgetpwdButton})
    private void forgetpwd(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("requestCode", REQUEST_CODE_FORGET_PWD);
        startActivityForResult(intent, REQUEST_CODE_FORGET_PWD);
    }

    @Event({R.id.registerButton})
    private void register(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("requestCode", REQUEST_CODE_REGISTER);
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. Both cases expect data carrying a phone extra,
        // clear serverUrl and move focus to the phone field.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REGISTER:
                    String phone = data.getStringExtra("phone");
                    serverUrl = "";
                    usernameInput.setText(phone);
                    usernameInput.requestFocus();

                    break;
                case REQUEST_CODE_FORGET_PWD:
                    serverUrl = "";
                    usernameInput.setText(data.getStringExtra("phone"));
                    usernameInput.requestFocus();
                    break;
            }

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }
}
