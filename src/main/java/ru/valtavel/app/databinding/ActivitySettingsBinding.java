/*
 * Gives code typed, non-null access to the views of the activity_settings layout in place of
 * scattered id lookups. Callers either inflate the layout through one of the inflate overloads or
 * hand an already inflated tree to bind. Both routes end in bind, which checks every required id
 * under the root and then builds the holder. Fields are final and set once, so one instance always
 * points at the single view tree it was bound to, and a new tree needs a new binding.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valtavel.app.R;

/**
 * Final class with a private constructor, so the static bind method is the only way an instance is
 * created and its checks cannot be skipped.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as LinearLayout, matching the cast done in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The nine MaterialButton fields hold the very views found in the tree, so a listener or text
   * set through them acts on the screen directly.
   */
  @NonNull
  public final MaterialButton btnAboutApp;

  @NonNull
  public final MaterialButton btnBuyPro;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnPrivacy;

  @NonNull
  public final MaterialButton btnRestorePro;

  @NonNull
  public final MaterialButton btnSaveSettings;

  @NonNull
  public final MaterialButton btnSupport;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final MaterialButton btnUnbindMs;

  /**
   * Each SwitchMaterial field keeps its checked state in the view itself; the binding stores no
   * values, so reading the switch always gives the current state of this tree.
   */
  @NonNull
  public final SwitchMaterial cryptoSwitch;

  @NonNull
  public final TextView deviceInfoText;

  @NonNull
  public final TextView entitlementText;

  @NonNull
  public final SwitchMaterial interactiveSwitch;

  @NonNull
  public final SwitchMaterial keepScreenSwitch;

  /**
   * listStyleInput and listStyleLayout are found by separate ids, so bind does not check that the
   * input sits inside that layout.
   */
  @NonNull
  public final AutoCompleteTextView listStyleInput;

  @NonNull
  public final TextInputLayout listStyleLayout;

  @NonNull
  public final TextInputEditText loginInput;

  @NonNull
  public final SwitchMaterial msAskSwitch;

  /**
   * msBlock, proServerBlock and updateBlock are container views, so a caller can change the
   * visibility of each whole group through one field.
   */
  @NonNull
  public final LinearLayout msBlock;

  @NonNull
  public final TextView msDeviceText;

  @NonNull
  public final SwitchMaterial msRemoveSwitch;

  @NonNull
  public final SwitchMaterial needEanSwitch;

  @NonNull
  public final SwitchMaterial needKizSwitch;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final LinearLayout proServerBlock;

  @NonNull
  public final TextInputEditText serverInput;

  /**
   * settingsTabs and the three ScrollView fields that follow are bound independently; nothing here
   * links a tab to a page, so any switching between tabDevice, tabGeneral and tabScan is left to
   * the caller.
   */
  @NonNull
  public final TabLayout settingsTabs;

  @NonNull
  public final ScrollView tabDevice;

  @NonNull
  public final ScrollView tabGeneral;

  @NonNull
  public final ScrollView tabScan;

  @NonNull
  public final LinearLayout updateBlock;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAboutApp,
      @NonNull MaterialButton btnBuyPro, @NonNull MaterialButton btnCheckUpdate,
      @NonNull MaterialButton btnPrivacy, @NonNull MaterialButton btnRestorePro,
      @NonNull MaterialButton btnSaveSettings, @NonNull MaterialButton btnSupport,
      @NonNull MaterialButton btnTest, @NonNull MaterialButton btnUnbindMs,
      @NonNull SwitchMaterial cryptoSwitch, @NonNull TextView deviceInfoText,
      @NonNull TextView entitlementText, @NonNull SwitchMaterial interactiveSwitch,
      @NonNull SwitchMaterial keepScreenSwitch, @NonNull AutoCompleteTextView listStyleInput,
      @NonNull TextInputLayout listStyleLayout, @NonNull TextInputEditText loginInput,
      @NonNull SwitchMaterial msAskSwitch, @NonNull LinearLayout msBlock,
      @NonNull TextView msDeviceText, @NonNull SwitchMaterial msRemoveSwitch,
      @NonNull SwitchMaterial needEanSwitch, @NonNull SwitchMaterial needKizSwitch,
      @NonNull TextInputEditText passwordInput, @NonNull LinearLayout proServerBlock,
      @NonNull TextInputEditText serverInput, @NonNull TabLayout settingsTabs,
      @NonNull ScrollView tabDevice, @NonNull ScrollView tabGeneral, @NonNull ScrollView tabScan,
      @NonNull LinearLayout updateBlock) {
    this.rootView = rootView;
    this.btnAboutApp = btnAboutApp;
    this.btnBuyPro = btnBuyPro;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnPrivacy = btnPrivacy;
    this.btnRestorePro = btnRestorePro;
    this.btnSaveSettings = btnSaveSettings;
    this.btnSupport = btnSupport;
    this.btnTest = btnTest;
    this.btnUnbindMs = btnUnbindMs;
    this.cryptoSwitch = cryptoSwitch;
    this.deviceInfoText = deviceInfoText;
    this.entitlementText = entitlementText;
    this.interactiveSwitch = interactiveSwitch;
    this.keepScreenSwitch = keepScreenSwitch;
    this.listStyleInput = listStyleInput;
    this.listStyleLayout = listStyleLayout;
    this.loginInput = loginInput;
    this.msAskSwitch = msAskSwitch;
    this.msBlock = msBlock;
    this.msDeviceText = msDeviceText;
    this.msRemoveSwitch = msRemoveSwitch;
    this.needEanSwitch = needEanSwitch;
    this.needKizSwitch = needKizSwitch;
    this.passwordInput = passwordInput;
    this.proServerBlock = proServerBlock;
    this.serverInput = serverInput;
    this.settingsTabs = settingsTabs;
    this.tabDevice = tabDevice;
    this.tabGeneral = tabGeneral;
    this.tabScan = tabScan;
    this.updateBlock = updateBlock;
  }

  /**
   * Returns the top of the bound tree; this view, not any field, is what must be placed on screen
   * for the layout to show.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not turned into LayoutParams and
   * nothing is attached.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that LayoutInflater returns the layout's own root instead of parent;
    // parent, when given, is still used to build matching LayoutParams. Attaching is done by hand
    // just below so bind always gets the layout root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // With attachToParent true a non-null parent is required; a null parent makes addView throw
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws for a missing id, a root already added to parent stays attached, since the
    // addView above is not undone.
    return bind(root);
  }

  /**
   * Checks the required ids in a fixed order and stops at the first one not found. The labeled
   * block sends each failed check to one shared error path, while a full pass returns from inside
   * it. It accepts any view tree, not only one from inflate, as long as every id is present and
   * the root is a LinearLayout.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is declared outside the block and reassigned before each lookup, so after a break it
    // still holds the id that failed. For example, if btnAboutApp is found but btnBuyPro is not,
    // the second check breaks with id equal to R.id.btnBuyPro and the message names that view.
    missingId: {
      id = R.id.btnAboutApp;
      // findChildViewById returns null when no view below rootView carries the id; if an id occurs
      // more than once, only one match is bound.
      MaterialButton btnAboutApp = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutApp == null) {
        break missingId;
      }

      id = R.id.btnBuyPro;
      MaterialButton btnBuyPro = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyPro == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      MaterialButton btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnRestorePro;
      MaterialButton btnRestorePro = ViewBindings.findChildViewById(rootView, id);
      if (btnRestorePro == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      MaterialButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btnUnbindMs;
      MaterialButton btnUnbindMs = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbindMs == null) {
        break missingId;
      }

      id = R.id.cryptoSwitch;
      SwitchMaterial cryptoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cryptoSwitch == null) {
        break missingId;
      }

      id = R.id.deviceInfoText;
      TextView deviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoText == null) {
        break missingId;
      }

      id = R.id.entitlementText;
      TextView entitlementText = ViewBindings.findChildViewById(rootView, id);
      if (entitlementText == null) {
        break missingId;
      }

      id = R.id.interactiveSwitch;
      SwitchMaterial interactiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (interactiveSwitch == null) {
        break missingId;
      }

      id = R.id.keepScreenSwitch;
      SwitchMaterial keepScreenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (keepScreenSwitch == null) {
        break missingId;
      }

      id = R.id.listStyleInput;
      // The result type comes from the variable, so a view with this id but a class other than
      // AutoCompleteTextView fails here with ClassCastException rather than being treated as
      // missing.
      AutoCompleteTextView listStyleInput = ViewBindings.findChildViewById(rootView, id);
      if (listStyleInput == null) {
        break missingId;
      }

      id = R.id.listStyleLayout;
      TextInputLayout listStyleLayout = ViewBindings.findChildViewById(rootView, id);
      if (listStyleLayout == null) {
        break missingId;
      }

      id = R.id.loginInput;
      TextInputEditText loginInput = ViewBindings.findChildViewById(rootView, id);
      if (loginInput == null) {
        break missingId;
      }

      id = R.id.msAskSwitch;
      SwitchMaterial msAskSwitch = ViewBindings.findChildViewById(rootView, id);
      if (msAskSwitch == null) {
        break missingId;
      }

      id = R.id.msBlock;
      LinearLayout msBlock = ViewBindings.findChildViewById(rootView, id);
      if (msBlock == null) {
        break missingId;
      }

      id = R.id.msDeviceText;
      TextView msDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (msDeviceText == null) {
        break missingId;
      }

      id = R.id.msRemoveSwitch;
      SwitchMaterial msRemoveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (msRemoveSwitch == null) {
        break missingId;
      }

      id = R.id.needEanSwitch;
      SwitchMaterial needEanSwitch = ViewBindings.findChildViewById(rootView, id);
      if (needEanSwitch == null) {
        break missingId;
      }

      id = R.id.needKizSwitch;
      SwitchMaterial needKizSwitch = ViewBindings.findChildViewById(rootView, id);
      if (needKizSwitch == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.proServerBlock;
      LinearLayout proServerBlock = ViewBindings.findChildViewById(rootView, id);
      if (proServerBlock == null) {
        break missingId;
      }

      id = R.id.serverInput;
      TextInputEditText serverInput = ViewBindings.findChildViewById(rootView, id);
      if (serverInput == null) {
        break missingId;
      }

      id = R.id.settingsTabs;
      TabLayout settingsTabs = ViewBindings.findChildViewById(rootView, id);
      if (settingsTabs == null) {
        break missingId;
      }

      id = R.id.tabDevice;
      ScrollView tabDevice = ViewBindings.findChildViewById(rootView, id);
      if (tabDevice == null) {
        break missingId;
      }

      id = R.id.tabGeneral;
      ScrollView tabGeneral = ViewBindings.findChildViewById(rootView, id);
      if (tabGeneral == null) {
        break missingId;
      }

      id = R.id.tabScan;
      ScrollView tabScan = ViewBindings.findChildViewById(rootView, id);
      if (tabScan == null) {
        break missingId;
      }

      id = R.id.updateBlock;
      LinearLayout updateBlock = ViewBindings.findChildViewById(rootView, id);
      if (updateBlock == null) {
        break missingId;
      }

      // Reached only when all 31 lookups succeeded. The root cast runs after them, so a root that
      // is not a LinearLayout gives a ClassCastException even though every child was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnAboutApp, btnBuyPro,
          btnCheckUpdate, btnPrivacy, btnRestorePro, btnSaveSettings, btnSupport, btnTest,
          btnUnbindMs, cryptoSwitch, deviceInfoText, entitlementText, interactiveSwitch,
          keepScreenSwitch, listStyleInput, listStyleLayout, loginInput, msAskSwitch, msBlock,
          msDeviceText, msRemoveSwitch, needEanSwitch, needKizSwitch, passwordInput,
          proServerBlock, serverInput, settingsTabs, tabDevice, tabGeneral, tabScan, updateBlock);
    }
    // Turns the numeric id into a readable resource name for the message, in the form
    // ru.valtavel.app:id/btnTest.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get either a complete binding or an exception, never null; ids after the first
    // missing one are not checked, so several absent views surface one per run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
