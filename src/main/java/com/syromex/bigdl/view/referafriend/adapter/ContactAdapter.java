/*
 * Feeds a RecyclerView with a mixed list of letter headers (type 0) and contacts (type 1), letting
 * users tick contacts and filter them by name. Two lists are kept: origItemViewList holds
 * everything given to addAll, while itemViewList is what is displayed and is replaced by each
 * filter result. Filtering always starts from the original list, so both narrowing and widening a
 * query work. Clicks toggle the Contact's own check state and notify an optional listener, unless
 * the adapter was built in friends-invited mode. It also supplies the fast-scroll popup title for
 * each position.
 */
package com.syromex.bigdl.view.referafriend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.syromex.bigdl.R;
import com.syromex.bigdl.data.referafirend.ContactUtils;
import com.syromex.bigdl.data.referafirend.model.Contact;
import com.syromex.bigdl.data.referafirend.model.ItemType;
import com.syromex.bigdl.data.referafirend.model.Letter;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider, Filterable
{

   LayoutInflater inflater;

   private OnItemClickListener onItemClickListener;

   public List<ItemType> origItemViewList = new ArrayList<>();

   public List<ItemType> itemViewList = new ArrayList<>();

   /**
    * When true, contacts are shown read-only and clicking them does not
    * toggle their check state.
    */
   boolean friendsInvitedMode = false;

   public ContactAdapter(final Context context, final boolean friendsInvitedMode)
   {
      inflater = LayoutInflater.from(context);
      this.friendsInvitedMode = friendsInvitedMode;
   }

   public void setOnItemClickListener(final OnItemClickListener onItemClickListener)
   {
      this.onItemClickListener = onItemClickListener;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type)
   {
      // Unknown view types yield a null holder; only 0 and 1 are handled.
      RecyclerView.ViewHolder holder = null;
      switch (type)
      {
         case 0:
            holder = new LetterView(inflater.inflate(R.layout.raf_item_header_letter, viewGroup, false));
            break;
         case 1:
            holder = new ContactView(inflater.inflate(R.layout.item_contact, viewGroup, false));
            break;
         default:
            break;
      }
      return holder;
   }

   @Override
   public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
   {
      switch (getItemViewType(position))
      {
         case 0:
            ((LetterView) viewHolder).set((Letter) itemViewList.get(position));
            break;
         case 1:
            ((ContactView) viewHolder).set((Contact) itemViewList.get(position));
            // Hides the separator when the next item is a letter header and this position is below
            // the item count minus 2; otherwise it is shown. With 10 items, position 7 followed by
            // a header hides it, while position 8 always shows it.
            if (position < (getItemCount() - 2) && (getItemViewType(position + 1) == 0))
            {
               ((ContactView) viewHolder).enableSeparator(false);
            }
            else
            {
               ((ContactView) viewHolder).enableSeparator(true);
            }
            // Check state lives on the Contact, not the holder, so it survives view recycling and
            // is redrawn on every bind.
            final Contact contact = (Contact) itemViewList.get(position);
            ((ContactView) viewHolder).check(contact.isChecked());

            if (!friendsInvitedMode)
            {
               // Each bind installs a new listener tied to this contact, replacing the one left
               // from the holder's previous item.
               viewHolder.itemView.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     contact.toggleCheck();
                     ((ContactView) viewHolder).check(contact.isChecked());
                     if (onItemClickListener != null)
                     {
                        onItemClickListener.onItemClick(contact);
                     }
                  }
               });
            }
            break;
         default:
            break;
      }
   }

   @Override
   public int getItemCount()
   {
      return itemViewList == null ? 0 : itemViewList.size();
   }

   /**
    * Return whether the item is a Contact or a Letter
    *
    * @param position the item position in the adapter
    *
    * @return an appropriate int value :0 for letter, 1 for contact
    */
   @Override
   public int getItemViewType(final int position)
   {
      return itemViewList.get(position).getType();
   }

   /**
    * this is the section title that will
    * be shown when users have opened the fast
    * scroller pop up view
    *
    * @param position the item position in the adapter
    *
    * @return the String to use in the fast scroller popup view
    */
   @Override
   public String getSectionTitle(final int position)
   {
      // Headers show their letter, while contacts show the first character of their name.
      if (itemViewList.get(position).getType() == 0)
      {
         final Letter l = (Letter) itemViewList.get(position);
         return String.valueOf(l.getLetter());
      }
      else
      {
         final Contact c = (Contact) itemViewList.get(position);
         return c.getName().substring(0, 1);
      }
   }

   /**
    * Loop through all items and uncheck them
    */
   public void clearSelectedItems()
   {
      // Only the displayed list is walked, so contacts hidden by the current filter keep their
      // check state.
      for (final ItemType it : itemViewList)
      {
         if (it.getType() == 1)
         {
            ((Contact) it).setUnChecked();
         }
      }
      notifyDataSetChanged();
   }

   public interface OnItemClickListener
   {
      void onItemClick(Contact contact);
   }

   @Override
   public Filter getFilter()
   {
      return new Filter()
      {

         @Override
         protected FilterResults performFiltering(final CharSequence charSequence)
         {
            FilterResults filterResults = new FilterResults();
            // Works from origItemViewList rather than the displayed list, so each query is applied
            // to the full set; letter headers are dropped before matching.
            final List<Contact> allContacts = getContact();

            final List<Contact> filteredContactList = new ArrayList<>();

            for (final Contact c : allContacts)
            {
               // Case-insensitive substring match on the name, so an empty query matches every
               // contact. For "an", both "Anna" and "Dan" pass.
               if (c.getName().toLowerCase().contains(charSequence.toString().toLowerCase()))
               {
                  filteredContactList.add(c);
               }
            }

            // The matches go through ContactUtils.putLetters, and its result becomes the displayed
            // list.
            filterResults.values = ContactUtils.putLetters(filteredContactList);

            return filterResults;
         }

         private List<Contact> getContact()
         {
            List<Contact> contactList = new ArrayList<>();
            for (final ItemType it : origItemViewList)
            {
               if (it instanceof Contact)
               {
                  contactList.add((Contact) it);
               }
            }
            return contactList;
         }

         @Override
         protected void publishResults(final CharSequence charSequence, final FilterResults filterResults)
         {
            // Replaces only the displayed list reference; origItemViewList is left untouched for
            // later queries.
            itemViewList = (List<ItemType>) filterResults.values;
            notifyDataSetChanged();
         }
      };
   }

   public void addAll(final List<ItemType> itemList)
   {
      // Empties both lists first, so repeated calls replace rather than append; the same items are
      // then added to both lists.
      clear();
      itemViewList.addAll(itemList);
      origItemViewList.addAll(itemList);
   }

   public void clear()
   {
      itemViewList.clear();
      origItemViewList.clear();
      notifyDataSetChanged();
   }

   public static class LetterView extends RecyclerView.ViewHolder
   {
      TextView letterTextView;

      public LetterView(final View itemView)
      {
         super(itemView);
         letterTextView = (TextView) itemView.findViewById(R.id.letter_header);
      }

      public void set(final Letter letter)
      {
         letterTextView.setText(String.valueOf(letter.getLetter()));
      }
   }


   public static class ContactView extends RecyclerView.ViewHolder
   {
      TextView name, number;

      ImageView check;

      View separator;

      public ContactView(final View itemView)
      {
         super(itemView);
         name = (TextView) itemView.findViewById(R.id.contact_name);
         number = (TextView) itemView.findViewById(R.id.contact_phone);
         check = (ImageView) itemView.findViewById(R.id.contact_check_image_view);
         separator = (View) itemView.findViewById(R.id.contact_separator);
      }

      public void set(final Contact contact)
      {
         name.setText(contact.getName());
         number.setText(contact.getPhone());
      }

      /**
       * Shows the check mark when enabled, and otherwise removes it from the layout with GONE.
       */
      public void check(boolean enable)
      {
         check.setVisibility(enable ? View.VISIBLE : View.GONE);
      }

      public void enableSeparator(boolean enable)
      {
         separator.setVisibility(enable ? View.VISIBLE : View.GONE);
      }
   }
}
