/*
 * Holds the app's shared constants: the log tag, the service endpoint URLs, string codes for item
 * types, states, family types and price tags, integer action codes, key names for event data and
 * form fields, and long event type identifiers. Every field is public static and not final, so any
 * class can read these values and also reassign them.
 */
package net.oblaria.android.taquilla.util;

public class AppVars {
	
	/**
	 * AESHelper copies this value into its own final field when that class loads, so reassigning
	 * logTag afterwards does not change the tag used by AESHelper's encrypt and decrypt logging.
	 */
	public static String logTag = "intl.ce";
	
	// Service base URLs; the system property taquilla.backend overrides both (e.g. a stand-in on this machine)
	private static String PROD_BASE = System.getProperty("taquilla.backend", "https://api.example/restapi/androidappservice/");
	/**
	 * Both bases read the same property with the same default. Static fields initialize from top
	 * to bottom, so both bases must stay declared above the URL fields, which would otherwise be
	 * built on null.
	 */
	private static String DEV_BASE = System.getProperty("taquilla.backend", "https://api.example/restapi/androidappservice/");
	
	/**
	 * Each URL is built once, when the class initializes, so setting taquilla.backend after that
	 * has no effect; every name with a dev prefix pairs with the same name without it.
	 */
	public static String checkconfiguration = PROD_BASE + "checkconfiguration";
	public static String devcheckconfiguration = DEV_BASE + "checkconfiguration";
	public static String getActivityInfo = PROD_BASE + "checkactivityinfo";
	public static String devgetActivityInfo =  DEV_BASE + "checkactivityinfo";
	public static String getCffs = PROD_BASE + "getcustomformfields";
	public static String devgetCffs = DEV_BASE + "getcustomformfields" ;
	public static String getTickets = PROD_BASE + "gettickets";
	public static String devgetTickets = DEV_BASE + "gettickets";
	public static String docheckinresturl = PROD_BASE + "checkinnode";
	public static String devdocheckinresturl = DEV_BASE + "checkinnode";
	public static String getnodeeventurl = PROD_BASE + "getnodeevent";
	public static String devgetnodeeventurl = DEV_BASE + "getnodeevent";
	public static String getuserdataurl = PROD_BASE + "finduserdata";
	public static String devgetuserdataurl = DEV_BASE + "finduserdata";
	public static String setnotifyid = PROD_BASE + "setnotifid";
	public static String devsetnotifyid = DEV_BASE + "setnotifid";
	public static String getuserdatasearchurl = PROD_BASE + "findusersby";
	public static String devgetuserdatasearchurl = DEV_BASE + "findusersby";
	
	public static String getusercheckins = PROD_BASE + "findcheckins";
	public static String devgetusercheckins = DEV_BASE + "findcheckins";
	public static String getitemcheckins = PROD_BASE + "findbycheckindata";
	public static String devgetitemcheckins = DEV_BASE + "findbycheckindata";
	
	public static String ANONYMOUS_NAME = "anonymous";
	
	/**
	 * Codes are strings and repeat across groups: "0" is used by five constants in this class, so
	 * a code only means something together with the group it is read against.
	 */
	public static String ITEM_PULSERA = "0";
	public static String ITEM_TARJETA = "1";
	
	public static String ESTADO_SOLICITADO = "0";
	public static String ESTADO_EN_USO = "1";
	public static String ESTADO_INVALIDADA = "2";
	
	public static String TIPO_FAMILIA_NO_SOCIO = "0";
	public static String TIPO_FAMILIA_NUMEROSA = "1";
	public static String TIPO_FAMILIA_NUMEROSA_ESPECIAL = "2";
	
	public static String TIPO_NO_SOCIO = "0";
	
	public static String PRICETAG_NORMAL = "0";
	public static String PRICETAG_SOCIO = "1";
	
	/**
	 * The action codes are ints numbered one after another from 101 to 108, one per constant.
	 */
	public static int ACTION_ACTIVACION = 101;
	public static int ACTION_DUPLICADO = 102;
	public static int ACTION_RECARGA_NO_SOCIO = 103;
	public static int ACTION_RECARGA_SOCIO = 104;
	public static int ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO = 105;
	public static int ACTION_NUEVA_TARJETA_TEMPORAL_SOCIO = 106;
	public static int ACTION_DEVOLUCION = 107;
	public static int ACTION_QR_VALIDATION = 108;
	
	public static String DATO_EVENTO_AUTHORIZED_USER = "user";
	public static String DATO_EVENTO_USER_DATA = "udata";
	public static String DATO_EVENTO_UUID = "uuid";
	public static String DATO_EVENTO_ID_NUEVO = "codigoExternoNuevo";
	public static String DATO_EVENTO_NUEVO_ESTADO = "newstate";
	public static String DATO_EVENTO_NUEVO_UUID = "newuuid";
	public static String DATO_EVENTO_QRUUID = "qruuid";
	/**
	 * Differs from CAMPO_MONEDERO only by its trailing underscore, so the two are distinct keys.
	 */
	public static String DATO_EVENTO_MONEDERO = "monedero_";
	public static String DATO_EVENTO_TIPO_ACCION = "type";
	public static String DATO_EVENTO_TIPO_PAGO = "paymentMethod";
	public static String DATO_EVENTO_TOTAL_MONEY = "amount";
	public static String DATO_EVENTO_PRODUCTOS = "items";
	public static String DATO_EVENTO_SOCIO = "socio";
	public static String DATO_EVENTO_OLDUUID = "olduuid";
	public static String DATO_EVENTO_RETURNED_AMOUNT = "refundcharge";
	
	public static String CAMPO_TIPOITEM = "titem";
	public static String CAMPO_ITEMSTATUS = "itemstatus";
	public static String CAMPO_FAMILYTYPE = "familytype";
	public static String CAMPO_MONEDERO = "monedero";
	public static String CAMPO_FAMILIAPRECIOS = "pricetag";
	
	// Campos del MOLD
	public static String CAMPO_TIPO_DE_PERFIL = "profiletype";
	public static String CAMPO_NOMBRE = "name";
	public static String CAMPO_EMAIL = "email";
	public static String CAMPO_FECHA = "calendar";
	public static String CAMPO_NUMERODEENTRADAS = "numerodeentradas";
	
	public static String CAMPO_BOOL = "boolean";
	public static String CAMPO_SELECT = "select";
	public static String CAMPO_ASIENTO = "seat";
	public static String CAMPO_TURNO = "turno";
	public static String CAMPO_GENDER = "gender";
	public static String CAMPO_NOTIFYID = "notifyid";
	public static String CAMPO_FILE = "file";
	public static String CAMPO_PAYMENTID = "paymentid";
	public static String CAMPO_ZONAS = "zonas";
	public static String CAMPO_TICKET = "ticket";
	
	// Event type identifiers
	public static long EVENT_TYPE_BAG_SUBTRACT = 1404091256406L;
	/**
	 * Each identifier here is above the int maximum of 2147483647, so these literals need the L
	 * suffix to compile as longs.
	 */
	public static long EVENT_TYPE_BAG_ADD = 1404091256407L;
	public static long EVENT_TYPE_TAQUILLA = 1405091256419L;
	public static long EVENT_TYPE_KEYKEEPER = 1314591256791L;
}
