package ibc.mobile.itrip.pojo;

/**
 * Gson model of the reply to a web (QR) login. No field of the reply is read by the app.
 */
public class WebLogin {

}
