/*
 * Binds the item_ms_group_header layout, whose root is itself the TextView, so bind does no child
 * lookup and groupTitle is the root view.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valtavel.app.R;

public final class ItemMsGroupHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView groupTitle;

  private ItemMsGroupHeaderBinding(@NonNull TextView rootView, @NonNull TextView groupTitle) {
    this.rootView = rootView;
    this.groupTitle = groupTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsGroupHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_ms_group_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsGroupHeaderBinding bind(@NonNull View rootView) {
    // A null root would otherwise pass both casts below and be stored, so it is rejected here; the
    // message is just the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    
    // groupTitle and rootView are the same object; a root that is not a TextView throws
    // ClassCastException here.
    TextView groupTitle = (TextView) rootView;

    // Passes the same view twice, so changing text through groupTitle changes what getRoot returns
    // as well.
    return new ItemMsGroupHeaderBinding((TextView) rootView, groupTitle);
  }
}
