/*
 * Binds the item_ms_progress layout: a LinearLayout root holding three text views and a
 * ProgressBar, kept as final public fields that cannot change after construction. inflate builds
 * the tree from the layout and passes its root to bind. bind looks each child up by id and either
 * returns a complete binding or throws naming the first view not found. The private constructor is
 * reached only from bind, so every field is non-null.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valtavel.app.R;

public final class ItemMsProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemCell;

  @NonNull
  public final TextView itemMeta;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final ProgressBar itemProgress;

  private ItemMsProgressBinding(@NonNull LinearLayout rootView, @NonNull TextView itemCell,
      @NonNull TextView itemMeta, @NonNull TextView itemName,
      @NonNull ProgressBar itemProgress) {
    this.rootView = rootView;
    this.itemCell = itemCell;
    this.itemMeta = itemMeta;
    this.itemName = itemName;
    this.itemProgress = itemProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false skips the addView branch below, and the root comes back unattached
    // with no parent layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_ms_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsProgressBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id still in "id".
    int id;
    // Each step writes id before its lookup, so after a break id matches the view that was null;
    // with itemCell present and itemMeta absent, the message names itemMeta.
    missingId: {
      id = R.id.itemCell;
      TextView itemCell = ViewBindings.findChildViewById(rootView, id);
      if (itemCell == null) {
        break missingId;
      }

      id = R.id.itemMeta;
      TextView itemMeta = ViewBindings.findChildViewById(rootView, id);
      if (itemMeta == null) {
        break missingId;
      }

      id = R.id.itemName;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.itemProgress;
      // The generic lookup takes its type from the target variable, so a view with this id that is
      // not a ProgressBar fails here with ClassCastException rather than at first use.
      ProgressBar itemProgress = ViewBindings.findChildViewById(rootView, id);
      if (itemProgress == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, or bind throws
      // ClassCastException.
      return new ItemMsProgressBinding((LinearLayout) rootView, itemCell, itemMeta, itemName,
          itemProgress);
    }
    // The int id is turned back into its full resource name, such as
    // "ru.valtavel.app:id/itemProgress", before it is added to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
