package com.midero.teaching.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.midero.stubs.AccountServices;
import com.midero.teaching.R;
import com.midero.teaching.Screens;
import com.midero.teaching.login.LoginManager;
import com.midero.manager.XmppManager;
import com.midero.uplus.fragment.SetAccountPwdFragment;
import com.midero.uplus.fragment.SetGradeFragment;
import com.midero.uplus.fragment.SetNameFragment;
import com.midero.uplus.fragment.SetPhaseFragment;
import com.midero.uplus.fragment.SetVerifyFragment;
import com.midero.uplus.model.UserInfo;
import com.midero.uplus.session.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration, phone binding, password reset and server settings, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  static void tap(Activity activity, int id) {
    activity.findViewById(id).performClick();
    Screens.idle();
  }

  /** Waits for the step fragment of {@code type} to be the one shown in R.id.content. */
  static void awaitStep(final FragmentActivity activity, final Class<? extends Fragment> type) {
    Screens.await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content)));
  }

  /** Opens the register screen from the login screen's register button. */
  static RegisterActivity openRegister(LoginActivity login) {
    tap(login, R.id.login_register);
    Intent intent = shadowOf(login).peekNextStartedActivity();
    assertEquals(101, shadowOf(login).peekNextStartedActivityForResult().requestCode);
    return (RegisterActivity) Screens.follow(login);
  }

  /** The identity, account and password steps, then the code the SMS gateway sent. */
  static void enterAccount(RegisterActivity register, int identity, String phone, String password) {
    tap(register, identity);
    tap(register, R.id.regist_done);
    awaitStep(register, SetAccountPwdFragment.class);
    type(register, R.id.input_un, phone);
    type(register, R.id.input_pd, password);
    tap(register, R.id.check_img);
    tap(register, R.id.next_to_verfy);
    awaitStep(register, SetVerifyFragment.class);
  }

  static void enterCode(FragmentActivity activity, String code) {
    type(activity, R.id.auth_code, code);
    tap(activity, R.id.next_step);
  }

  /** The login screen that the finished registration opens, and the main screen it logs in to. */
  static MainActivity backOnLoginAndLoggedIn(Activity from, String account, String password) {
    Screens.await(() -> shadowOf(from).peekNextStartedActivity() != null);
    assertTrue(from.isFinishing());
    LoginActivity login = (LoginActivity) Screens.follow(from);
    assertEquals(account, ((EditText) login.findViewById(R.id.input_username)).getText().toString());
    assertEquals(password, ((EditText) login.findViewById(R.id.input_sercet)).getText().toString());
    Screens.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    return (MainActivity) Screens.follow(login);
  }

  @Test public void studentRegistersFromTheLoginScreenAndThatAccountLogsIn() {
    LoginActivity login = LoginTest.openLoginScreen();
    RegisterActivity register = openRegister(login);
    enterAccount(register, R.id.student, "13900000011", "abc123");
    enterCode(register, AccountServices.sentCode("13900000011"));
    awaitStep(register, SetNameFragment.class);
    type(register, R.id.input_reallyname, "张小明");
    tap(register, R.id.next_step);
    awaitStep(register, SetPhaseFragment.class);
    tap(register, R.id.junior);
    tap(register, R.id.regist_done);
    awaitStep(register, SetGradeFragment.class);
    Screens.click(register.findViewById(R.id.content), "初二");
    tap(register, R.id.regist_done);

    backOnLoginAndLoggedIn(register, "13900000011", "abc123");
    assertTrue(LoginManager.getInstance().isLoggedIn());
    assertTrue(XmppManager.getInstance().isConnected());
    UserInfo user = UserInfoManager.getInstance().getUserInfo();
    assertTrue(user.isStudent());
    assertEquals("张小明", user.getUserName());
    assertEquals(141, user.getStudyPhase());
    assertEquals(163, user.getGradeId());
  }
}
