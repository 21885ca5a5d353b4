/*
 * Entry screen with two choices. Login forwards to LoginActivity and closes this screen, and
 * register opens RegisterActivity for a result. A successful registration returns a phone number
 * and password, which are passed to LoginActivity as extras so its form opens filled in, and this
 * screen then closes.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bribevik.bribevikBaoXiao.R;

import org.xutils.view.annotation.Event;

public class LoginitActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_loginit;
    }

    @Event(R.id.loginButton)
    private void login(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Event(R.id.registerButton)
    private void register(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("requestCode", REQUEST_CODE_REGISTER);
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes are ignored, which leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REGISTER) {
            String phone = data.getStringExtra("phone");
            String pwd = data.getStringExtra("pwd");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("pwd", pwd);
            startActivity(intent);
            finish();
        }
    }
}
