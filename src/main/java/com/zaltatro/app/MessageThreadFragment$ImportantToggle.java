/*
 * Worker thread that flips one message's important flag on the server. It sends a single-id list
 * with the opposite of the current flag, and MarkCallback applies the result.
 */
package com.zaltatro.app;

import java.util.ArrayList;

 public class MessageThreadFragment$ImportantToggle extends Thread {
     public final MessageThreadFragment owner;
     public final long longMid;
     public final Boolean important;
     public final int position;

     public MessageThreadFragment$ImportantToggle(MessageThreadFragment owner, long longMid, Boolean important, int position) {
         this.owner = owner;
         this.longMid = longMid;
         this.important = important;
         this.position = position;
     }

     public void run() {
         ArrayList keysArray = new ArrayList();
         keysArray.add(this.longMid);
         // The new value is the inverse of the one passed in, so true becomes false. The Boolean
         // must be non-null, because unboxing null throws.
         boolean newImportant = !this.important;
         MessageThreadFragment$ImportantToggle$MarkCallback callback = new MessageThreadFragment$ImportantToggle$MarkCallback(this, this.owner.getActivity(), newImportant);
         KApplication.getSession(this.owner.group_id).messageMarkAsImportant(keysArray, newImportant, callback, this.owner.getActivity());
     }
}
