// Replacement for ZBar's SymbolSet (com.yanzhenjie.zbar): the symbols one scan found.
package com.yanzhenjie.zbar;

import java.util.ArrayList;

/**
 * Since this class is a List, get(i) works here, while ZBar's SymbolSet is only a Collection.
 */
public class SymbolSet extends ArrayList<Symbol> {
}
