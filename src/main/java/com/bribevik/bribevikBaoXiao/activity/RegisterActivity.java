/*
 * Runs two account flows in one screen, chosen by the "requestCode" intent extra: registering a
 * new user and resetting a forgotten password. Registration loads the image captcha at once and
 * posts to fixed endpoints. The reset flow first needs a server: the phone number is sent to a
 * server-list endpoint, the user picks an entry, and its URL is kept in serverUrl. Until then, the
 * guards on the input fields and buttons only show a hint dialog. Both flows then run the same
 * chain: request an SMS code, check the inputs, and post the final request through
 * doRegisterOrReset, which returns phone and password to the caller on success.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bribevik.bribevikBaoXiao.R;
import com.bribevik.bribevikBaoXiao.util.AppUtils;
import com.bribevik.bribevikBaoXiao.util.BitmapUtils;
import com.bribevik.bribevikBaoXiao.util.CodeCountDownTimer;
import com.bribevik.bribevikBaoXiao.util.StatusBarUtils;
import com.bribevik.bribevikBaoXiao.bean.ServerAddress;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册和忘记密码的页面
 */
public class RegisterActivity extends BaseActivity{
    /**
     * Read once in onCreate and then checked by every handler. Any value other than the register
     * or reset constant leaves the layout at its defaults, and doRegisterOrReset returns without
     * sending anything.
     */
    private int requestCode;
    /**
     * An empty string means no server has been chosen yet. Only the click listener in
     * showServerChoice sets it, and the reset-flow guards compare it against "" before doing
     * anything.
     */
    private String serverUrl = "";//服务器地址
    private String tempText = "";

    @ViewInject(R.id.title_tv)
    private TextView titleTv;//标题
    @ViewInject(R.id.selServer_tv)
    private TextView selServerTv;//选择服务器
    @ViewInject(R.id.phone_et)
    private EditText phoneEt;//手机号码
    @ViewInject(R.id.code_et)
    private EditText codeEt;//图形验证码
    @ViewInject(R.id.smscode_et)
    private EditText smsCodeEt;//短信验证码
    @ViewInject(R.id.nickname_et)
    private EditText nicknameEt;//昵称
    @ViewInject(R.id.pwd_et)
    private EditText pwdEt;//登录密码
    @ViewInject(R.id.confirmPwd_et)
    private EditText confirmPwdEt;//确认密码
    @ViewInject(R.id.get_code_tv)
    private TextView getCodeTv;//获取短信验证码
    @ViewInject(R.id.commit_btn)
    private Button commitBtn;//提交
    @ViewInject(R.id.nickname_split)
    private View nicknameSplit;
    @ViewInject(R.id.confirmPwd_split)
    private View confirmPwdSplit;
    @ViewInject(R.id.imgcode_iv)
    private ImageView imgCodeIv;//图形验证码
    @ViewInject(R.id.refresh_imgcode_tv)
    private TextView refreshImgCodeTv;//刷新图形验证码

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.initStatusBar(context);
        // The default is 0 when the extra is missing, in which case neither switch branch below
        // runs.
        requestCode = getIntent().getIntExtra("requestCode", 0);
        // Starts every new instance in the "no server" state that the reset-flow guards test for.
        serverUrl = "";
        //输入框不能输入空格
        AppUtils.addSpaceFilter(phoneEt);
        AppUtils.addSpaceFilter(codeEt);
        AppUtils.addSpaceFilter(nicknameEt);
        AppUtils.addSpaceFilter(pwdEt);
        AppUtils.addSpaceFilter(confirmPwdEt);

        //默认显示加载图形验证码，隐藏刷新按钮
        refreshImgCodeTv.setVisibility(View.GONE);
        imgCodeIv.setVisibility(View.VISIBLE);

        //设置输入框输入的最大值
        phoneEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        nicknameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        pwdEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        confirmPwdEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        switch (requestCode) {
            case REQUEST_CODE_REGISTER:
                // Registration needs no chosen server, so the captcha is requested right away.
                loadImageCode();
                nicknameEt.setVisibility(View.VISIBLE);
                nicknameSplit.setVisibility(View.VISIBLE);
                confirmPwdEt.setVisibility(View.GONE);
                confirmPwdSplit.setVisibility(View.GONE);
                selServerTv.setVisibility(View.GONE);
                pwdEt.setHint("密码（输入6-20个字符）");
                commitBtn.setText("注册");
                titleTv.setText("注册");
                break;
            case REQUEST_CODE_FORGET_PWD:
                // The reset flow shows the hint immediately and swaps the captcha image for the
                // refresh text. refreshImgCode and clickImgCode both refuse to load a captcha
                // until serverUrl is set.
                showHintDialog();
                bindFocusListeners();
                refreshImgCodeTv.setVisibility(View.VISIBLE);
                imgCodeIv.setVisibility(View.GONE);
                nicknameEt.setVisibility(View.GONE);
                nicknameSplit.setVisibility(View.GONE);
                confirmPwdEt.setVisibility(View.VISIBLE);
                confirmPwdSplit.setVisibility(View.VISIBLE);
                selServerTv.setVisibility(View.VISIBLE);
                pwdEt.setHint("新密码（输入6-20个字符）");
                commitBtn.setText("重置密码");
                titleTv.setText("重置密码");
                break;
        }
    }
    /**
     * 绑定焦点监听
     */
    private void bindFocusListeners() {
        codeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && "".equals(serverUrl)) {
                    showHintDialog();
                }
            }
        });
        smsCodeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && "".equals(serverUrl)) {
                    showHintDialog();
                }
            }
        });
        pwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && "".equals(serverUrl)) {
                    showHintDialog();
                }
            }
        });
        confirmPwdEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && "".equals(serverUrl)) {
                    showHintDialog();
                }
            }
        });
    }

    /**
     * 提示 请输入手机号，点击“选择服务器”
     */
    private void showHintDialog() {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("请输入手机号，点击\"选择服务器\"")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 请求服务器列表
     */
    private void requestServerList() {
        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(context, "手机号码不能为空");
            return;
        }
        if (!AppUtils.isPhoneNumber(phone)) {
            AppUtils.showToast(context, "手机号格式不对");
            return;
        }
        RequestParams params = new RequestParams("https://sys.service.example/auth/choseServer1.do?mobile=" + phone);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("服务器地址==", result);
                /**
                 * JSON中的集合
                 */
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);

                //解析json
                Type type = new TypeToken<List<ServerAddress>>() {
                }.getType();
                // A TypeToken is needed because the generic List type is erased at runtime. If
                // "list" is absent, Gson returns null for a null element, and the check below
                // turns that into the same toast as an empty list.
                List<ServerAddress> serverList = gson.fromJson(jsonObject.get("list"), type);
                if (serverList == null || serverList.isEmpty()) {
                    AppUtils.showToast(context, "获取服务器地址异常");
                    return;
                }

                // The names are copied in list order, so with three servers, serverNames[2] is the
                // name of serverList.get(2).
                int count = serverList.size();
                String[] serverNames = new String[count];
                for (int i = 0; i < count; i++) {
                    serverNames[i] = serverList.get(i).getServer_name();
                }
                showServerChoice(serverNames, serverList);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("getServerError===", ex.toString());
                AppUtils.showToast(context, "获取服务器地址异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // onFinished runs after either onSuccess or onError, so this line is reached on
                // both paths.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 显示服务器选择
     */
    private void showServerChoice(String[] serverNames, final List<ServerAddress> serverList) {
        new AlertDialog.Builder(context)
                .setTitle("选择服务器")
                .setSingleChoiceItems(serverNames, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Tapping the second entry, for example, stores
                        // serverList.get(1).getUrl(). The URL is kept for the reset request built
                        // in doRegisterOrReset.
                        serverUrl = serverList.get(i).getUrl();
                        Log.i("服务器==", serverList.get(i).getUrl());
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Event(R.id.selServer_tv)
    private void selectServer(View view) {
        requestServerList();
    }

    @Event(R.id.back_iv)
    private void back(View view) {
        finish();
    }

    @Event(R.id.get_code_tv) //获取短信验证码的点击事件
    private void getCode(View v) {
        if (requestCode == REQUEST_CODE_FORGET_PWD && "".equals(serverUrl)) {
            showHintDialog();
            return;
        }
        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(context, "手机号码不能为空");
            return;
        }
        if (!AppUtils.isPhoneNumber(phone)) {
            AppUtils.showToast(context, "手机号格式不对");
            return;
        }
        String imgCode = codeEt.getText().toString();
        if (TextUtils.isEmpty(imgCode)) {
            AppUtils.showToast(context, "图形验证码不能为空");
            return;
        }
        // The countdown runs for 60 seconds in 1-second ticks on getCodeTv. It starts before the
        // request is sent, so the button reacts at once.
        final CodeCountDownTimer timer = new CodeCountDownTimer(getCodeTv,
                60 * 1000, 1000);
        timer.start();
        RequestParams params = null;
        switch (requestCode) {
            case REQUEST_CODE_REGISTER://注册
                params = new RequestParams("https://sys.service.example/sms/registerCode.do");
                break;
            case REQUEST_CODE_FORGET_PWD://忘记密码
                params = new RequestParams("https://sys.service.example/sms/forgetPasswordCode.do");
                break;
        }
        params.addQueryStringParameter("mobileTel", phone);//手机号码
        // The captcha text goes along with the phone number, and the endpoint's "success" flag
        // reflects whether the send was accepted.
        params.addQueryStringParameter("code", imgCode);//图形验证码
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("getCodeSuccess===", result);
                /**
                 * 子节点 JsonObject
                 */
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                boolean isSuccess = jsonObject.get("success").getAsBoolean();
                // On success, only the registration flow shows a confirmation toast; the reset
                // flow shows no message.
                if (isSuccess) {
                    //发送成功
                    if (requestCode == REQUEST_CODE_REGISTER) {
                        AppUtils.showToast(context, "短信验证码已发送");
                    }
                } else {
                    //发送失败
                    if (requestCode == REQUEST_CODE_REGISTER) {
                        AppUtils.showToast(context, "图形验证码错误");
                    } else {
                        String errorMsg = jsonObject.get("error").getAsString();
                        AppUtils.showToast(context, errorMsg);
                    }
                    // On both failure paths the timer started above is reset. On success it keeps
                    // counting down.
                    timer.resetTimer();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("getCodeError===", ex.toString());
                timer.resetTimer();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Event(R.id.refresh_imgcode_tv)
    private void refreshImgCode(View v) {
        if (requestCode == REQUEST_CODE_FORGET_PWD && "".equals(serverUrl)) {
            showHintDialog();
            return;
        }
        loadImageCode();
    }

    @Event(R.id.imgcode_iv)
    private void clickImgCode(View v) {
        if (requestCode == REQUEST_CODE_FORGET_PWD && "".equals(serverUrl)) {
            showHintDialog();
            return;
        }
        loadImageCode();
    }

    /**
     * 加载图形验证码
     */
    private void loadImageCode() {
        // The random number gives each request a different URL, so a previously fetched image is
        // not reused.
        RequestParams params = new RequestParams("https://sys.service.example/auth/authCode.do?abc=" + Math.random());
        x.http().post(params, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                refreshImgCodeTv.setVisibility(View.GONE);
                imgCodeIv.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapUtils.toBitmap(result);
                imgCodeIv.setImageBitmap(bitmap);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("getImgCodeError===", ex.toString());
                refreshImgCodeTv.setVisibility(View.VISIBLE);
                imgCodeIv.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Event(R.id.commit_btn)
    private void register(View v) {
        if (requestCode == REQUEST_CODE_FORGET_PWD && "".equals(serverUrl)) {
            showHintDialog();
            return;
        }
        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(context, "手机号码不能为空");
            return;
        }
        if (!AppUtils.isPhoneNumber(phone)) {
            AppUtils.showToast(context, "手机号格式不对");
            return;
        }
        String imgCode = codeEt.getText().toString();
        if (TextUtils.isEmpty(imgCode)) {
            AppUtils.showToast(context, "图形验证码不能为空");
            return;
        }
        String smsCode = smsCodeEt.getText().toString();
        if (TextUtils.isEmpty(smsCode)) {
            AppUtils.showToast(context, "短信验证码不能为空");
            return;
        }
        if (requestCode == REQUEST_CODE_REGISTER) {//注册
            doRegisterOrReset(phone, smsCode);
        } else {//忘记密码
            // This check uses the fixed host, not serverUrl. The chosen server is used only for
            // the final reset request.
            RequestParams params = new RequestParams("https://sys.service.example/app/auth/forgetPasswordPage.do");
            params.addQueryStringParameter("mobile", phone);
            params.addQueryStringParameter("code", smsCode);
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("getCodeSuccess===", result);
                    /**
                     * 子节点 JsonObject
                     */
                    Gson gson = new GsonBuilder().create();
                    JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                    boolean isSuccess = jsonObject.get("success").getAsBoolean();
                    if (isSuccess) {
                        doRegisterOrReset(phone, smsCode);
                    } else {
                        // In this branch requestCode is the reset value, so the message shown is
                        // the server's "error" text.
                        if (requestCode == REQUEST_CODE_REGISTER) {
                            AppUtils.showToast(context, "图形验证码错误");
                        } else {
                            String errorMsg = jsonObject.get("error").getAsString();
                            AppUtils.showToast(context, errorMsg);
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.i("getCodeError===", ex.toString());
                    // Network or HTTP failures give only a generic toast; the exception itself
                    // goes to the log.
                    AppUtils.showToast(context, "服务器异常.");
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * 注册或重置密码
     */
    private void doRegisterOrReset(final String phone, final String smsCode) {
        RequestParams params = null;
        final String nickname = nicknameEt.getText().toString();
        final String pwd = pwdEt.getText().toString();
        // Read in both flows but checked only in the reset flow, where the confirm field is
        // visible.
        String confirmPwd = confirmPwdEt.getText().toString();
        switch (requestCode) {
            case REQUEST_CODE_REGISTER://注册
                if (TextUtils.isEmpty(nickname)) {
                    AppUtils.showToast(context, "姓名不能为空");
                    return;
                }

                if (TextUtils.isEmpty(pwd)) {
                    AppUtils.showToast(context, "密码不能为空");
                    return;
                }

                params = new RequestParams("https://sys.service.example/app/register.do");
                params.addQueryStringParameter("mobileTel", phone);//手机号码
                params.addQueryStringParameter("code", smsCode);//短信验证码
                params.addQueryStringParameter("fullName", nickname);//姓名
                params.addQueryStringParameter("password", AppUtils.md5(pwd));//密码
                break;
            case REQUEST_CODE_FORGET_PWD://重置密码
                if (TextUtils.isEmpty(pwd)) {
                    AppUtils.showToast(context, "新密码不能为空");
                    return;
                }

                if (TextUtils.isEmpty(confirmPwd)) {
                    AppUtils.showToast(context, "请确认新密码");
                    return;
                }

                // This is an exact, case-sensitive match, so "Abc123" and "abc123" count as
                // different.
                if (!pwd.equals(confirmPwd)) {
                    AppUtils.showToast(context, "密码两次输入不一致");
                    return;
                }

                // The path is appended to the URL picked in showServerChoice, making this the only
                // request that goes to the user-chosen server.
                params = new RequestParams(serverUrl + "/app/auth/forgetPassword.do");
                params.addQueryStringParameter("mobile", phone);
                params.addQueryStringParameter("code", smsCode);
                params.addQueryStringParameter("password", AppUtils.md5(pwd));
                break;
            // Any other requestCode returns here, before the loading dialog is shown, so no
            // request is made and no dialog is left open.
            default:
                return;
        }
        loadingDialog.show();
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("registerFpwdSuccess===", result);
                /**
                 * 子节点 JsonObject
                 */
                Gson gson = new GsonBuilder().create();
                JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
                boolean isSuccess = jsonObject.get("success").getAsBoolean();
                if (isSuccess) {
                    //设置成功
                    if (requestCode == REQUEST_CODE_REGISTER) {
                        AppUtils.showToast(context, "注册成功");
                    } else {
                        AppUtils.showToast(context, "新密码设置成功，请牢记！");
                    }
                    // The extras hold the phone and the plain password as typed, not the hash, so
                    // the screen that started this one for a result can fill them in.
                    Intent intent = new Intent();
                    intent.putExtra("phone", phone);
                    intent.putExtra("pwd", pwd);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    //失败
                    if (requestCode == REQUEST_CODE_REGISTER) {
                        String errorMsg = jsonObject.get("error").getAsString();
                        AppUtils.showToast(context, errorMsg);
                    } else {
                        AppUtils.showToast(context, "此用户不存在，请注册");
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("registerFpwdError===", ex.toString());
                AppUtils.showToast(context, "服务器异常.");
                // Two toasts are queued: a generic one first, then the exception text.
                AppUtils.showToast(context, ex.toString());
            }

            @Override
            public void onCancelled(CancelledException cex) {


            }

            @Override
            public void onFinished() {
                // Closes the dialog opened before the post, whether the request succeeded or
                // failed.
                loadingDialog.dismiss();
            }
        });
    }

}
