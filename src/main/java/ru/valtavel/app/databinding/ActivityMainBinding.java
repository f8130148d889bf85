/*
 * Gives typed, final references to every view of the scanning-screen layout, so callers use fields
 * instead of repeated ID lookups. inflate() builds the view tree from R.layout.activity_main,
 * attaches it to a parent if asked, and passes the root to bind(). bind() looks up each required
 * child by resource ID and builds the object only when every lookup succeeds; otherwise it throws
 * and names the first missing ID. The root must be a ConstraintLayout, because bind() casts it.
 * Each binding stays tied to the one tree it was built from, so a different tree needs another
 * inflate or bind call.
 */
package ru.valtavel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valtavel.app.R;

/**
 * Binding-класс макета экрана сканирования.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the exact view passed to bind(), cast to ConstraintLayout, and is exposed only through
   * getRoot().
   */
  private final ConstraintLayout rootView;

  /**
   * Every public view field is set once in the constructor and is never null in a built binding,
   * because bind() throws before construction when any lookup returns null.
   */
  public final FrameLayout adsBanner;

  public final TextView adsPlaceholder;

  public final LinearLayout assignmentFilterRow;

  public final LinearLayout assignmentHeadRow;

  public final TextView assignmentHeader;

  public final LinearLayout assignmentItems;

  public final LinearLayout assignmentPanel;

  public final ScrollView assignmentScroll;

  public final MaterialButton btnAssignAll;

  public final MaterialButton btnAssignUnscanned;

  public final ImageButton btnClear;

  public final ImageButton btnJobDismiss;

  public final ImageButton btnJobNext;

  public final ImageButton btnJobPrev;

  public final MaterialButton btnModeCamera;

  public final MaterialButton btnModeWedge;

  public final MaterialButton btnMsAdd;

  public final MaterialButton btnMsRemove;

  public final ImageButton btnSend;

  public final ImageButton btnSettings;

  public final ImageButton btnSos;

  public final TextView codesList;

  public final TextView countText;

  /**
   * Looked up on its own by R.id.demandInput, apart from demandLayout; the code does not check
   * that this field sits inside that layout.
   */
  public final TextInputEditText demandInput;

  public final TextInputLayout demandLayout;

  public final ScrollView listScroll;

  public final LinearLayout modeRow;

  public final LinearLayout msOpsRow;

  /**
   * A CameraX PreviewView, the androidx view that shows a camera preview stream; it is resolved
   * here like the other children.
   */
  public final PreviewView previewView;

  public final FrameLayout scanArea;

  public final TextView scanHint;

  public final TextView statusText;

  public final TextView supportBanner;

  /**
   * Like demandInput, this edit text and wedgeLayout are found separately by ID rather than
   * through their nesting.
   */
  public final TextInputEditText wedgeInput;

  public final TextInputLayout wedgeLayout;

  /**
   * Private, so bind() is the only place that creates a binding. The parameter order must match
   * the argument list in bind(); several parameters share a type (ImageButton, MaterialButton,
   * TextView), so swapping two of them would still compile but wire the wrong views to the fields.
   */
  private ActivityMainBinding(ConstraintLayout rootView, FrameLayout adsBanner, TextView adsPlaceholder,
      LinearLayout assignmentFilterRow, LinearLayout assignmentHeadRow, TextView assignmentHeader,
      LinearLayout assignmentItems, LinearLayout assignmentPanel, ScrollView assignmentScroll,
      MaterialButton btnAssignAll, MaterialButton btnAssignUnscanned, ImageButton btnClear,
      ImageButton btnJobDismiss, ImageButton btnJobNext, ImageButton btnJobPrev,
      MaterialButton btnModeCamera, MaterialButton btnModeWedge, MaterialButton btnMsAdd,
      MaterialButton btnMsRemove, ImageButton btnSend, ImageButton btnSettings, ImageButton btnSos,
      TextView codesList, TextView countText, TextInputEditText demandInput,
      TextInputLayout demandLayout, ScrollView listScroll, LinearLayout modeRow,
      LinearLayout msOpsRow, PreviewView previewView, FrameLayout scanArea, TextView scanHint,
      TextView statusText, TextView supportBanner, TextInputEditText wedgeInput,
      TextInputLayout wedgeLayout) {
    // Only stores references; nothing is copied or checked here, because bind() has already
    // rejected null lookups.
    this.rootView = rootView;
    this.adsBanner = adsBanner;
    this.adsPlaceholder = adsPlaceholder;
    this.assignmentFilterRow = assignmentFilterRow;
    this.assignmentHeadRow = assignmentHeadRow;
    this.assignmentHeader = assignmentHeader;
    this.assignmentItems = assignmentItems;
    this.assignmentPanel = assignmentPanel;
    this.assignmentScroll = assignmentScroll;
    this.btnAssignAll = btnAssignAll;
    this.btnAssignUnscanned = btnAssignUnscanned;
    this.btnClear = btnClear;
    this.btnJobDismiss = btnJobDismiss;
    this.btnJobNext = btnJobNext;
    this.btnJobPrev = btnJobPrev;
    this.btnModeCamera = btnModeCamera;
    this.btnModeWedge = btnModeWedge;
    this.btnMsAdd = btnMsAdd;
    this.btnMsRemove = btnMsRemove;
    this.btnSend = btnSend;
    this.btnSettings = btnSettings;
    this.btnSos = btnSos;
    this.codesList = codesList;
    this.countText = countText;
    this.demandInput = demandInput;
    this.demandLayout = demandLayout;
    this.listScroll = listScroll;
    this.modeRow = modeRow;
    this.msOpsRow = msOpsRow;
    this.previewView = previewView;
    this.scanArea = scanArea;
    this.scanHint = scanHint;
    this.statusText = statusText;
    this.supportBanner = supportBanner;
    this.wedgeInput = wedgeInput;
    this.wedgeLayout = wedgeLayout;
  }

  /**
   * Returns the same object bind() received, narrowed to ConstraintLayout; this is the view a
   * caller hands to the host screen.
   */
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand that passes a null parent and no attach. With a null parent, LayoutInflater applies
   * no parent layout params to the root.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null; otherwise parent.addView throws a
   * NullPointerException after inflation.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach set to false even when attaching is wanted. With true, LayoutInflater
    // would return the parent instead of the layout root, so bind() would search and cast the
    // parent. Passing parent still lets its layout params be built for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The root is added only after it is inflated, so it ends up as the last child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds each child with ViewBindings.findChildViewById, which searches the views under rootView
   * and returns null when an ID is absent. Lookups run in a fixed order and stop at the first
   * failure, so only one missing view is ever reported.
   */
  public static ActivityMainBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets any failed lookup jump to the error path below, with id still holding
    // the ID just tried. For example, if btnSos is absent, every earlier lookup succeeds, id is
    // R.id.btnSos at the break, and the code below reports that name.
    missingId: {
      id = R.id.adsBanner;
      // The result is typed by the variable it is assigned to; a view whose ID matches but whose
      // class differs would fail with a ClassCastException rather than being treated as missing.
      FrameLayout adsBanner = ViewBindings.findChildViewById(rootView, id);
      if (adsBanner == null) {
        break missingId;
      }

      id = R.id.adsPlaceholder;
      TextView adsPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (adsPlaceholder == null) {
        break missingId;
      }

      id = R.id.assignmentFilterRow;
      LinearLayout assignmentFilterRow = ViewBindings.findChildViewById(rootView, id);
      if (assignmentFilterRow == null) {
        break missingId;
      }

      id = R.id.assignmentHeadRow;
      LinearLayout assignmentHeadRow = ViewBindings.findChildViewById(rootView, id);
      if (assignmentHeadRow == null) {
        break missingId;
      }

      id = R.id.assignmentHeader;
      TextView assignmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (assignmentHeader == null) {
        break missingId;
      }

      id = R.id.assignmentItems;
      LinearLayout assignmentItems = ViewBindings.findChildViewById(rootView, id);
      if (assignmentItems == null) {
        break missingId;
      }

      id = R.id.assignmentPanel;
      LinearLayout assignmentPanel = ViewBindings.findChildViewById(rootView, id);
      if (assignmentPanel == null) {
        break missingId;
      }

      id = R.id.assignmentScroll;
      ScrollView assignmentScroll = ViewBindings.findChildViewById(rootView, id);
      if (assignmentScroll == null) {
        break missingId;
      }

      id = R.id.btnAssignAll;
      MaterialButton btnAssignAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAssignAll == null) {
        break missingId;
      }

      id = R.id.btnAssignUnscanned;
      MaterialButton btnAssignUnscanned = ViewBindings.findChildViewById(rootView, id);
      if (btnAssignUnscanned == null) {
        break missingId;
      }

      id = R.id.btnClear;
      ImageButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnJobDismiss;
      ImageButton btnJobDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnJobDismiss == null) {
        break missingId;
      }

      id = R.id.btnJobNext;
      ImageButton btnJobNext = ViewBindings.findChildViewById(rootView, id);
      if (btnJobNext == null) {
        break missingId;
      }

      id = R.id.btnJobPrev;
      ImageButton btnJobPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnJobPrev == null) {
        break missingId;
      }

      id = R.id.btnModeCamera;
      MaterialButton btnModeCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnModeCamera == null) {
        break missingId;
      }

      id = R.id.btnModeWedge;
      MaterialButton btnModeWedge = ViewBindings.findChildViewById(rootView, id);
      if (btnModeWedge == null) {
        break missingId;
      }

      id = R.id.btnMsAdd;
      MaterialButton btnMsAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnMsAdd == null) {
        break missingId;
      }

      id = R.id.btnMsRemove;
      MaterialButton btnMsRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnMsRemove == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSos;
      ImageButton btnSos = ViewBindings.findChildViewById(rootView, id);
      if (btnSos == null) {
        break missingId;
      }

      id = R.id.codesList;
      TextView codesList = ViewBindings.findChildViewById(rootView, id);
      if (codesList == null) {
        break missingId;
      }

      id = R.id.countText;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.demandInput;
      TextInputEditText demandInput = ViewBindings.findChildViewById(rootView, id);
      if (demandInput == null) {
        break missingId;
      }

      id = R.id.demandLayout;
      TextInputLayout demandLayout = ViewBindings.findChildViewById(rootView, id);
      if (demandLayout == null) {
        break missingId;
      }

      id = R.id.listScroll;
      ScrollView listScroll = ViewBindings.findChildViewById(rootView, id);
      if (listScroll == null) {
        break missingId;
      }

      id = R.id.modeRow;
      LinearLayout modeRow = ViewBindings.findChildViewById(rootView, id);
      if (modeRow == null) {
        break missingId;
      }

      id = R.id.msOpsRow;
      LinearLayout msOpsRow = ViewBindings.findChildViewById(rootView, id);
      if (msOpsRow == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.scanArea;
      FrameLayout scanArea = ViewBindings.findChildViewById(rootView, id);
      if (scanArea == null) {
        break missingId;
      }

      id = R.id.scanHint;
      TextView scanHint = ViewBindings.findChildViewById(rootView, id);
      if (scanHint == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.supportBanner;
      TextView supportBanner = ViewBindings.findChildViewById(rootView, id);
      if (supportBanner == null) {
        break missingId;
      }

      id = R.id.wedgeInput;
      TextInputEditText wedgeInput = ViewBindings.findChildViewById(rootView, id);
      if (wedgeInput == null) {
        break missingId;
      }

      id = R.id.wedgeLayout;
      TextInputLayout wedgeLayout = ViewBindings.findChildViewById(rootView, id);
      if (wedgeLayout == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. The cast fails with a ClassCastException if
      // rootView is not a ConstraintLayout, for instance when a view from another layout that
      // happens to contain all these IDs is passed in.
      return new ActivityMainBinding((ConstraintLayout) rootView, adsBanner, adsPlaceholder,
          assignmentFilterRow, assignmentHeadRow, assignmentHeader, assignmentItems,
          assignmentPanel, assignmentScroll, btnAssignAll, btnAssignUnscanned, btnClear,
          btnJobDismiss, btnJobNext, btnJobPrev, btnModeCamera, btnModeWedge, btnMsAdd,
          btnMsRemove, btnSend, btnSettings, btnSos, codesList, countText, demandInput,
          demandLayout, listScroll, modeRow, msOpsRow, previewView, scanArea, scanHint, statusText,
          supportBanner, wedgeInput, wedgeLayout);
    }
    // Turns the numeric ID into its full resource name, in the package:type/entry form, so the
    // message identifies the view rather than showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partly filled binding, so callers never get an object with
    // null view fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
