/*
 * Holds the five views of the activity_support layout, whose root is a ScrollView. Every inflate
 * call reaches bind, which finds each required id under the root or throws naming the first one
 * absent.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.valtavel.app.R;

public final class ActivitySupportBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to it, so a layout with another root type
   * fails at that cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSendSupport;

  @NonNull
  public final TextInputEditText contactInput;

  /**
   * historyBox and historyEmpty are separate views found by their own ids; the binding holds both
   * but sets neither's contents nor visibility.
   */
  @NonNull
  public final LinearLayout historyBox;

  @NonNull
  public final TextView historyEmpty;

  @NonNull
  public final TextInputEditText messageInput;

  private ActivitySupportBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSendSupport,
      @NonNull TextInputEditText contactInput, @NonNull LinearLayout historyBox,
      @NonNull TextView historyEmpty, @NonNull TextInputEditText messageInput) {
    this.rootView = rootView;
    this.btnSendSupport = btnSendSupport;
    this.contactInput = contactInput;
    this.historyBox = historyBox;
    this.historyEmpty = historyEmpty;
    this.messageInput = messageInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the result is the layout root; when attachToParent is true,
    // parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // After a break, id holds the first id whose lookup returned null; for example, if
    // btnSendSupport and contactInput are found but historyBox is not, the message names
    // historyBox.
    missingId: {
      id = R.id.btnSendSupport;
      MaterialButton btnSendSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSupport == null) {
        break missingId;
      }

      id = R.id.contactInput;
      TextInputEditText contactInput = ViewBindings.findChildViewById(rootView, id);
      if (contactInput == null) {
        break missingId;
      }

      id = R.id.historyBox;
      LinearLayout historyBox = ViewBindings.findChildViewById(rootView, id);
      if (historyBox == null) {
        break missingId;
      }

      id = R.id.historyEmpty;
      TextView historyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (historyEmpty == null) {
        break missingId;
      }

      id = R.id.messageInput;
      TextInputEditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      // Reached only when all five views were found; the ScrollView cast comes last, after every
      // lookup.
      return new ActivitySupportBinding((ScrollView) rootView, btnSendSupport, contactInput,
          historyBox, historyEmpty, messageInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
