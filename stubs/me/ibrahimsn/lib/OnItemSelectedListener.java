// Stand-in for me.ibrahimsn.lib.OnItemSelectedListener (library not served here).
package me.ibrahimsn.lib;

public interface OnItemSelectedListener {
    void onItemSelect(int pos);
}
