/*
 * Turns a sorted contact list into a display list in which a Letter header comes before each run
 * of contacts that share a first character.
 */
package com.syromex.bigdl.data.referafirend;

import android.support.annotation.NonNull;

import com.syromex.bigdl.data.referafirend.model.Contact;
import com.syromex.bigdl.data.referafirend.model.ItemType;
import com.syromex.bigdl.data.referafirend.model.Letter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactUtils {

    @NonNull
    public static List<ItemType> putLetters(List<Contact> contactList) {
        // Reverses the caller's list in place. The loop then emits each group's header after the
        // group, and the final reverse moves it in front. Example: [Al, Amy, Bob] becomes [Bob, B,
        // Amy, Al, A], then [A, Al, Amy, B, Bob].
        Collections.reverse(contactList);
        List<ItemType> itemList = new ArrayList<>();
        char prevLetter = 0;
        for (Contact c : contactList) {

            char firstLetter = c.getName().charAt(0);
            if (prevLetter == 0) {
                prevLetter = firstLetter;
            }
            if (prevLetter != firstLetter) {
                Letter letterItem = new Letter(prevLetter);
                itemList.add(letterItem);
            }
            itemList.add(c);
            prevLetter = firstLetter;
        }

        if (itemList.isEmpty()) {
            return itemList;
        }
        // The last run never meets a change of letter inside the loop, so its header is added
        // here; every name must be non-empty.
        ItemType last = itemList.get(itemList.size() - 1);
        if (last instanceof Contact) {
            itemList.add(new Letter((((Contact) last).getName().charAt(0))));
        }
        Collections.reverse(itemList);
        return itemList;
    }
}
