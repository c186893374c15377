package ibc.mobile.itrip.filters;

import java.io.FileFilter;

/**
 * Filtro para chequear la validez de un archivo, con el mensaje de error del ultimo rechazo.
 */
public interface ValidFileFilter extends FileFilter {
    /**
     * Message of the latest rejection, empty until a filter rejects something.
     */
    String getErrorMsg();
}
