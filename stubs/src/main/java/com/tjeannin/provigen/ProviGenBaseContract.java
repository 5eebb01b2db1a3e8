// Stand-in for ProviGen's ProviGenBaseContract (the library is not served anywhere reachable):
// the base of every table contract; each table has the row id column _id.
package com.tjeannin.provigen;

public interface ProviGenBaseContract {
    String _ID = "_id";
}
