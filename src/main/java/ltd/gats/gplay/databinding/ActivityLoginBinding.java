/*
 * Binds the views of the activity_login layout to typed final fields, so callers can reach them
 * without their own lookups. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or pass an already inflated root straight to bind. bind looks
 * up fourteen child views by ID in a fixed order, and it reaches the private constructor only
 * after every lookup has returned a view, so no field of a returned binding is null. The root is
 * kept privately and handed out through getRoot.
 */
package ltd.gats.gplay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ltd.gats.gplay.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the inflated layout; the cast in bind fixes its type to ConstraintLayout, so any other
   * root class fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnAddUser;

  @NonNull
  public final ImageButton btnLanguage;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final ImageButton btnTogglePassword;

  @NonNull
  public final CheckBox checkboxRemember;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editUsername;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextView loginTitle;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ConstraintLayout passwordRow;

  @NonNull
  public final LinearLayout topRightActions;

  @NonNull
  public final View underlinePassword;

  @NonNull
  public final View underlineUsername;

  /**
   * Private, so instances come only from bind, which has already rejected every null lookup; the
   * constructor itself only stores the references, and its parameter order must match the argument
   * order at the call in bind.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnAddUser,
      @NonNull ImageButton btnLanguage, @NonNull Button btnLogin,
      @NonNull ImageButton btnTogglePassword, @NonNull CheckBox checkboxRemember,
      @NonNull EditText editPassword, @NonNull EditText editUsername,
      @NonNull ScrollView loginScroll, @NonNull TextView loginTitle, @NonNull ImageView logo,
      @NonNull ConstraintLayout passwordRow, @NonNull LinearLayout topRightActions,
      @NonNull View underlinePassword, @NonNull View underlineUsername) {
    this.rootView = rootView;
    this.btnAddUser = btnAddUser;
    this.btnLanguage = btnLanguage;
    this.btnLogin = btnLogin;
    this.btnTogglePassword = btnTogglePassword;
    this.checkboxRemember = checkboxRemember;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.loginScroll = loginScroll;
    this.loginTitle = loginTitle;
    this.logo = logo;
    this.passwordRow = passwordRow;
    this.topRightActions = topRightActions;
    this.underlinePassword = underlinePassword;
    this.underlineUsername = underlineUsername;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a container, so the root gets no layout parameters from a parent and stays
   * detached; same as inflate(inflater, null, false).
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout root itself rather than the
    // parent; parent, if given, only supplies layout parameters, and attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere, but the root must be a ConstraintLayout that holds
   * all fourteen IDs, or this throws.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // The lookup order decides which ID gets reported: if btnLogin and logo are both absent, the
    // block exits at btnLogin, the third check, and logo is never searched for.
    missingId: {
      id = R.id.btnAddUser;
      ImageButton btnAddUser = ViewBindings.findChildViewById(rootView, id);
      if (btnAddUser == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      ImageButton btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnTogglePassword;
      ImageButton btnTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePassword == null) {
        break missingId;
      }

      id = R.id.checkboxRemember;
      CheckBox checkboxRemember = ViewBindings.findChildViewById(rootView, id);
      if (checkboxRemember == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUsername;
      EditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.loginTitle;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.passwordRow;
      ConstraintLayout passwordRow = ViewBindings.findChildViewById(rootView, id);
      if (passwordRow == null) {
        break missingId;
      }

      id = R.id.topRightActions;
      LinearLayout topRightActions = ViewBindings.findChildViewById(rootView, id);
      if (topRightActions == null) {
        break missingId;
      }

      id = R.id.underlinePassword;
      View underlinePassword = ViewBindings.findChildViewById(rootView, id);
      if (underlinePassword == null) {
        break missingId;
      }

      id = R.id.underlineUsername;
      View underlineUsername = ViewBindings.findChildViewById(rootView, id);
      if (underlineUsername == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded, so every argument here is non-null.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnAddUser, btnLanguage,
          btnLogin, btnTogglePassword, checkboxRemember, editPassword, editUsername, loginScroll,
          loginTitle, logo, passwordRow, topRightActions, underlinePassword, underlineUsername);
    }
    // getResourceName turns the int ID into its full package:type/entry name for the message; it
    // throws Resources.NotFoundException instead if the ID cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends the call with an exception rather than a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
