/*
 * Lets the user enter their name, shows a live preview of the invitation SMS built from it, and
 * sends the invitation for the contacts passed in as an extra. Views are wired in afterViews. The
 * send menu action runs the name validator, then sendContacts reports analytics, shows a progress
 * dialog and hands the dialog, the contacts and the name to invitationFriendsData. The outcome
 * arrives as a RequestInviteAFriendEvent in onRequestInviteAFriend, which either closes the screen
 * with RESULT_OK or offers a retry that runs sendContacts again.
 */
package com.syromex.bigdl.view.referafriend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.Validator;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.utils.Tools;
import com.syromex.bigdl.core.view.ToolbarActivity;
import com.syromex.bigdl.core.view.views.FormEditTextCompat;
import com.syromex.bigdl.data.analytics.AnalyticsData;
import com.syromex.bigdl.data.analytics.GoogleAnalyticsScreen;
import com.syromex.bigdl.data.member.MemberData;
import com.syromex.bigdl.data.referafirend.InvitationFriendsData;
import com.syromex.bigdl.data.referafirend.model.Contact;
import com.pgssoft.gimbus.Subscribe;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity
@GoogleAnalyticsScreen(R.string.analytics_screen_raf_add)
public class SendContactActivity extends ToolbarActivity
{
   @ViewById(R.id.name_to_send)
   protected FormEditTextCompat nameEditText;

   @ViewById(R.id.send_sms_pattern)
   protected TextView smsPatternTextView;

   @Bean
   AnalyticsData analyticsData;

   @Bean
   InvitationFriendsData invitationFriendsData;

   @Bean
   MemberData memberData;

   /**
    * Contacts to invite, supplied by the launching intent and passed unchanged to the request on
    * every send attempt, including retries.
    */
   @Extra
   Contact[] contactList;


   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (getSupportActionBar() != null)
      {
         getSupportActionBar().setTitle(R.string.select_friends);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
      }

      // The toolbar back arrow closes the screen without setting a result, so the caller receives
      // the default canceled result.
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
         public void onClick(final View view)
         {
            SendContactActivity.this.finish();
         }
      });
   }

   @AfterViews
   public void afterViews()
   {
      final Drawable drawable = nameEditText.getBackground();
      // Tints the field's background with the app blue; Context.getColor exists only from API 23
      // (M), so older devices use the deprecated Resources.getColor.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         drawable.setColorFilter(getColor(R.color.bigdl_blue), PorterDuff.Mode.SRC_ATOP);
      }
      else
      {
         drawable.setColorFilter(getResources().getColor(R.color.bigdl_blue), PorterDuff.Mode.SRC_ATOP);
      }
      nameEditText.setBackground(drawable);
      // The preview shows the placeholder name until the user types.
      smsPatternTextView.setText(getString(R.string.send_sms_pattern, getString(R.string.your_name_in_brackets)));
      // Allows at most 30 characters, counted on the untrimmed text: 30 passes and 31 fails. Blank
      // input passes this check and is caught in sendContacts instead.
      nameEditText.addValidator(new Validator("Name is too long")
      {
         @Override
         public boolean isValid(final EditText editText)
         {
            return editText.getText().toString().length() <= 30;
         }
      });
      nameEditText.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
         {
         }

         @Override
         public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
         {
            // Rebuilds the preview on every keystroke; clearing the field falls back to the
            // placeholder, so the pattern never shows an empty name.
            smsPatternTextView.setText(getString(R.string.send_sms_pattern, s.toString().isEmpty() ? getString(R.string.your_name_in_brackets) : s));
         }

         @Override
         public void afterTextChanged(final Editable s)
         {
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      getMenuInflater().inflate(R.menu.referafriend_send_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      // The send action is reported as handled even when validation fails, so it never reaches the
      // superclass.
      boolean result = true;
      if (item.getItemId() == R.id.action_send)
      {
         if (nameEditText.testValidity())
         {
            sendContacts();
         }
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   private void sendContacts()
   {
      // Whitespace-only names pass the length validator, so they are rejected here: "  " trims to
      // empty, and only the alert is shown, with no request sent.
      if (nameEditText.getText().toString().trim().isEmpty())
      {
         final AlertDialog.Builder dialog = new AlertDialog.Builder(SendContactActivity.this, R.style.AppCompatAlertDialogStyle);
         dialog.setMessage(R.string.enter_the_name);
         dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
         {
            public void onClick(final DialogInterface dialog, final int which)
            {
               dialog.dismiss();
            }
         });
         dialog.show();
      }
      else
      {
         // Every attempt, including each retry, reports a separate analytics event.
         analyticsData.reportEvent(this, R.string.analytics_raf_send);
         final ProgressDialog dialog = new ProgressDialog(SendContactActivity.this, R.style.bigdl_dialog);
         dialog.show();
         // Replaces the dialog's content with a bare spinner; the dialog itself is handed to the
         // data layer together with the request.
         dialog.setContentView(new ProgressBar(SendContactActivity.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         // The name is sent as typed, without trimming.
         invitationFriendsData.requestInviteAFriend(dialog, contactList, nameEditText.getText().toString());
      }
   }

   @Override
   protected int getLayoutResource()
   {
      return R.layout.activty_send_contacts;
   }

   @Subscribe
   public void onRequestInviteAFriend(final InvitationFriendsData.RequestInviteAFriendEvent event)
   {
      // A non-null result counts as success; null means the request failed.
      if (event.getResult() != null)
      {
         // Waits 2000 ms before hiding the keyboard and finishing with RESULT_OK.
         uiThread().postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               Tools.hideSoftKeyboard(SendContactActivity.this);
               SendContactActivity.this.setResult(RESULT_OK);
               SendContactActivity.this.finish();
            }
         }, 2000);
      }
      else
      {
         final AlertDialog.Builder dialog = new AlertDialog.Builder(SendContactActivity.this, R.style.AppCompatAlertDialogStyle);
         dialog.setMessage(R.string.something_went_wrong);
         dialog.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener()
         {
            public void onClick(final DialogInterface dialog, final int which)
            {
               dialog.dismiss();
               // Retry re-reads the current name and repeats the whole send, including the empty
               // check, a new analytics event and a new progress dialog.
               sendContacts();
            }
         });
         dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
         {
            public void onClick(final DialogInterface dialog, final int which)
            {
               dialog.dismiss();
            }
         });
         dialog.show();
      }
   }
}
