// Stand-in for Firebase Realtime Database Query: listeners on one path of the in-memory tree.
package com.google.firebase.database;

/**
 * Offers only listeners on a path, none of the SDK's ordering or limit methods.
 */
public class Query {
  final FirebaseDatabase db;
  final String path;

  Query(FirebaseDatabase db, String path) { this.db = db; this.path = FirebaseDatabase.clean(path); }
  public ValueEventListener addValueEventListener(ValueEventListener l) { db.listen(path, l, true); return l; }
  public void addListenerForSingleValueEvent(ValueEventListener l) { db.listen(path, l, false); }
  public ChildEventListener addChildEventListener(ChildEventListener l) { db.listen(path, l, true); return l; }
  public void removeEventListener(ValueEventListener l) { db.unlisten(path, l); }
  public void removeEventListener(ChildEventListener l) { db.unlisten(path, l); }
}
