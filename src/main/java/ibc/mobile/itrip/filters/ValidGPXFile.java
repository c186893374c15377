package ibc.mobile.itrip.filters;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ValidGPXFile es un FileFilter para archivos GPX: acepta el archivo si puede abrirse y asignarse
 * como entrada de un parser XML.
 */
public final class ValidGPXFile implements ValidFileFilter {

    String errormsg = "";

    /**
     * Passes when the file opens and a pull parser takes it as input. next() is never called.
     * errormsg is set only on rejection and never cleared.
     */
    public boolean accept(File file) {

        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserCreator.newPullParser();
            parser.setInput(in, null);
        } catch (Exception e) {
            errormsg = "Archivo GPX inválido!";
            return false;
        }

        return true;
    }

    @Override
    public String getErrorMsg() {return errormsg;}

}
