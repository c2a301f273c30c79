/*
 * Lists phone contacts for one tab of the invite screen, in one of two modes set by the
 * friendsInvitedMode argument: friends already invited, or friends not yet invited whom the user
 * can tick. afterViews builds the empty list and puts up a progress dialog. The rows arrive later
 * in onGetContact, which handles the NewContactListEvent posted by RAFContactListActivity and
 * dismisses the dialog. Ticked contacts are kept in selectedContacts, saved when the fragment is
 * recreated and matched back onto the new rows by name. The invite menu item hands the ticked
 * contacts to SendContactActivity.
 */
package com.syromex.bigdl.view.referafriend;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.syromex.bigdl.R;
import com.syromex.bigdl.core.view.BaseFragment;
import com.syromex.bigdl.data.referafirend.ContactUtils;
import com.syromex.bigdl.data.referafirend.model.Contact;
import com.syromex.bigdl.view.referafriend.adapter.ContactAdapter;
import com.pgssoft.gimbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_not_invited_friend)
public class ContactsFragment extends BaseFragment implements ContactAdapter.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the ticked contacts and afterViews reads
     * them back.
     */
    private static final String SELECTED_LIST = "selected_list";

    private ContactAdapter contactAdapter;

    @ViewById(R.id.contact_recyclerview)
    RecyclerView contactRecyclerView;

    @ViewById(R.id.contact_item_selected)
    TextView itemSelectedTextView;

    @ViewById(R.id.fastscroll)
    FastScroller fastScroller;

    @ViewById(R.id.empty_state)
    TextView emptyStateTextView;

    /**
     * True shows the invited list and hides the invite menu item; false shows the not-invited
     * list. It defaults to false when the argument is not given.
     */
    @FragmentArg
    boolean friendsInvitedMode = false;

    private ProgressDialog progressDialog;

    /**
     * Contacts the user has ticked, in tick order. onItemClick keeps it in step with the adapter,
     * and afterViews may replace the whole list object on restore.
     */
    private List<Contact> selectedContacts = new ArrayList<>();

    /**
     * Held from onCreate because the views it is applied to only exist once afterViews runs.
     */
    private Bundle savedInstanceState;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs selectedContacts to stay an ArrayList. Both the field's initial value and
        // getParcelableArrayList in afterViews give one.
        outState.putParcelableArrayList(SELECTED_LIST, (ArrayList<? extends Parcelable>) selectedContacts);
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity window, so it is dismissed here before the view goes.
        // Nulling it makes the null check in onGetContact skip it afterwards.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }


    @Click(R.id.item_cancel_selection)
    public void removeSelectedItems() {
        selectedContacts.clear();
        itemSelectedTextView.setVisibility(View.GONE);
        contactAdapter.clearSelectedItems();
    }

    @AfterViews
    public void afterViews() {
        Drawable drawableLeft = AppCompatResources.getDrawable(getContext(), R.drawable.ic_cancel);
        itemSelectedTextView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        contactRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        contactAdapter = new ContactAdapter(getActivity(), friendsInvitedMode);
        contactAdapter.setOnItemClickListener(this);
        contactRecyclerView.setAdapter(contactAdapter);
        fastScroller.setRecyclerView(contactRecyclerView);
        progressDialog = new ProgressDialog(getActivity(), R.style.bigdl_dialog);
        // setContentView must come after show(). The dialog builds its own layout on first show
        // and would replace the progress bar. The dialog stays up until onGetContact dismisses it
        // or the view is destroyed.
        progressDialog.show();
        progressDialog.setContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // On recreation the ticks are restored to selectedContacts only. The adapter is emptied,
        // and rows get their ticks again when onGetContact matches names against this list.
        if (savedInstanceState != null) {
            selectedContacts.clear();
            contactAdapter.clear();
            selectedContacts = savedInstanceState.getParcelableArrayList(SELECTED_LIST);
            // Same counter logic as onItemClick: hidden at zero. Otherwise, for example, three
            // ticked contacts are shown through the contact_selected format with 3.
            itemSelectedTextView.setVisibility(selectedContacts.size() == 0 ? View.GONE : View.VISIBLE);
            itemSelectedTextView.setText(String.format(getString(R.string.contact_selected), selectedContacts.size()));
        }
    }

    private void initSearch(SearchView searchView) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newQuery) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // TextUtils.isEmpty also covers null, so the filter always gets a non-null string.
                contactAdapter.getFilter().filter(TextUtils.isEmpty(query) ? "" : query);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.referafriend_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItem inviteFriendsMenu = menu.findItem(R.id.action_invite);
        // Only the not-invited mode can invite, so the item is hidden when listing friends already
        // invited.
        inviteFriendsMenu.setVisible(!friendsInvitedMode);

        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        // Either the item or its action view may be missing. Search is then not set up, and the
        // rest of the menu still works.
        if (searchView != null) {
            searchView.setQueryHint("Search for friends...");
            initSearch(searchView);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean comsumed = false;
        if (item.getItemId() == R.id.action_invite) {
            inviteFriends();
            comsumed = true;
        } else
            comsumed = super.onOptionsItemSelected(item);
        return comsumed;

    }


    private void inviteFriends() {
        // The launcher takes an array, so the ticks are copied into one. An empty selection shows
        // an alert and launches nothing.
        Contact[] contacts = selectedContacts.toArray(new Contact[selectedContacts.size()]);
        if (contacts.length == 0) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialog.setMessage(R.string.choose_a_friends);
            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // Started with INVITE_REQUEST, the code that RAFContactListActivity.onActivityResult
            // checks before it passes RESULT_OK up and finishes.
            SendContactActivity_.intent(getContext())
                    .contactList(contacts)
                    .startForResult(RAFInitialActivity.INVITE_REQUEST);
        }
    }

    @Subscribe
    public void onGetContact(NewContactListEvent contactList) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // In invited mode the empty-state text shows only when there are no invited contacts. The
        // list is reversed in place inside the event before letters are added, so the adapter gets
        // the reverse of the order the event holds.
        if (friendsInvitedMode) {
            emptyStateTextView.setVisibility(contactList.getInvitedList().isEmpty() ? View.VISIBLE : View.GONE);
            Collections.reverse(contactList.invitedList);
            contactAdapter.addAll(ContactUtils.putLetters(contactList.getInvitedList()));
        } else {
            List<Contact> newRAFContactList = contactList.getNotInvitedList();
            // Restores ticks after recreation: each new row whose name equals a ticked contact's
            // name gets setCheck. For example, a restored tick on a contact named "Ann" marks
            // every new row named "Ann". Names are compared, not phones, so two contacts sharing a
            // name are both ticked.
            for (Contact selectedContact : selectedContacts) {
                for (Contact allContact : newRAFContactList) {
                    if (selectedContact.getName().equals(allContact.getName())) {
                        allContact.setCheck();
                    }
                }
            }
            contactAdapter.addAll(ContactUtils.putLetters(newRAFContactList));
        }
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(Contact contact) {
        // isChecked is read as the row's state after the tap, so a checked row is added and an
        // unchecked one removed.
        if (contact.isChecked()) {
            selectedContacts.add(contact);
        } else {
            selectedContacts.remove(contact);
        }
        itemSelectedTextView.setVisibility(selectedContacts.size() == 0 ? View.GONE : View.VISIBLE);
        itemSelectedTextView.setText(String.format(getString(R.string.contact_selected), selectedContacts.size()));
    }
}
