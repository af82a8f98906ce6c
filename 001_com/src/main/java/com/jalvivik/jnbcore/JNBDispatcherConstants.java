/*
 * Gives every remote operation an integer id and a matching name string, so an operation can be
 * referred to by number or by name. The ids run without gaps from 0 to 105 and come in blocks:
 * construct and release, typed static and virtual calls, typed instance and static field reads and
 * writes, a few single operations, typed instance and static property reads and writes, event add
 * and remove, reference adding, and two ref/out calls. Each string constant has its id constant's
 * name without the _ID suffix.
 */
package com.jalvivik.jnbcore;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers here
 * repeat what the language already implies, and any class implementing this interface can use the
 * constants without qualifying them.
 */
public interface JNBDispatcherConstants {

	/**
	 * Lower bound of the id range. It shares the value 0 with JNBD_CONSTRUCT_ID, so it is a bound
	 * and not an operation of its own.
	 */
	public final static int JNBD_MIN_ID = 0;

	public final static int JNBD_CONSTRUCT_ID = 0;
	public final static int JNBD_RELEASE_ID = 1;
	/**
	 * Static call block, ids 2 to 11, one per return type in the order void, int, short, long,
	 * float, double, char, byte, bool, obj; for example, the long variant is 2 + 3 = 5.
	 */
	public final static int JNBD_VOIDSTATICCALL_ID = 2;
	public final static int JNBD_INTSTATICCALL_ID = 3;
	public final static int JNBD_SHORTSTATICCALL_ID = 4;
	public final static int JNBD_LONGSTATICCALL_ID = 5;
	public final static int JNBD_FLOATSTATICCALL_ID = 6;
	public final static int JNBD_DOUBLESTATICCALL_ID = 7;
	public final static int JNBD_CHARSTATICCALL_ID = 8;
	public final static int JNBD_BYTESTATICCALL_ID = 9;
	public final static int JNBD_BOOLSTATICCALL_ID = 10;
	public final static int JNBD_OBJSTATICCALL_ID = 11;
	/**
	 * Virtual call block, ids 12 to 21, in the same return-type order as the static block and
	 * exactly 10 above it, so a static call id plus 10 gives the virtual one, e.g. 5 (long static)
	 * becomes 15.
	 */
	public final static int JNBD_VOIDVIRTUALCALL_ID = 12;
	public final static int JNBD_INTVIRTUALCALL_ID = 13;
	public final static int JNBD_SHORTVIRTUALCALL_ID = 14;
	public final static int JNBD_LONGVIRTUALCALL_ID = 15;
	public final static int JNBD_FLOATVIRTUALCALL_ID = 16;
	public final static int JNBD_DOUBLEVIRTUALCALL_ID = 17;
	public final static int JNBD_CHARVIRTUALCALL_ID = 18;
	public final static int JNBD_BYTEVIRTUALCALL_ID = 19;
	public final static int JNBD_BOOLVIRTUALCALL_ID = 20;
	public final static int JNBD_OBJVIRTUALCALL_ID = 21;
	/**
	 * Field and property blocks have nine entries each, the call order without void, starting with
	 * int; instance field reads take 22 to 30.
	 */
	public final static int JNBD_GETINTINSTANCEFIELD_ID = 22;
	public final static int JNBD_GETSHORTINSTANCEFIELD_ID = 23;
	public final static int JNBD_GETLONGINSTANCEFIELD_ID = 24;
	public final static int JNBD_GETFLOATINSTANCEFIELD_ID = 25;
	public final static int JNBD_GETDOUBLEINSTANCEFIELD_ID = 26;
	public final static int JNBD_GETCHARINSTANCEFIELD_ID = 27;
	public final static int JNBD_GETBYTEINSTANCEFIELD_ID = 28;
	public final static int JNBD_GETBOOLINSTANCEFIELD_ID = 29;
	public final static int JNBD_GETOBJINSTANCEFIELD_ID = 30;
	/**
	 * Instance field writes, 31 to 39, sit nine above the matching reads, e.g. get char 27 and set
	 * char 36.
	 */
	public final static int JNBD_SETINTINSTANCEFIELD_ID = 31;
	public final static int JNBD_SETSHORTINSTANCEFIELD_ID = 32;
	public final static int JNBD_SETLONGINSTANCEFIELD_ID = 33;
	public final static int JNBD_SETFLOATINSTANCEFIELD_ID = 34;
	public final static int JNBD_SETDOUBLEINSTANCEFIELD_ID = 35;
	public final static int JNBD_SETCHARINSTANCEFIELD_ID = 36;
	public final static int JNBD_SETBYTEINSTANCEFIELD_ID = 37;
	public final static int JNBD_SETBOOLINSTANCEFIELD_ID = 38;
	public final static int JNBD_SETOBJINSTANCEFIELD_ID = 39;
	/**
	 * Static field reads, 40 to 48, are 18 above the matching instance field reads, e.g. get int
	 * instance 22 and get int static 40.
	 */
	public final static int JNBD_GETINTSTATICFIELD_ID = 40;
	public final static int JNBD_GETSHORTSTATICFIELD_ID = 41;
	public final static int JNBD_GETLONGSTATICFIELD_ID = 42;
	public final static int JNBD_GETFLOATSTATICFIELD_ID = 43;
	public final static int JNBD_GETDOUBLESTATICFIELD_ID = 44;
	public final static int JNBD_GETCHARSTATICFIELD_ID = 45;
	public final static int JNBD_GETBYTESTATICFIELD_ID = 46;
	public final static int JNBD_GETBOOLSTATICFIELD_ID = 47;
	public final static int JNBD_GETOBJSTATICFIELD_ID = 48;
	/**
	 * Static field writes end at 57, closing the field section; the next id starts a run of single
	 * operations, not a typed block.
	 */
	public final static int JNBD_SETINTSTATICFIELD_ID = 49;
	public final static int JNBD_SETSHORTSTATICFIELD_ID = 50;
	public final static int JNBD_SETLONGSTATICFIELD_ID = 51;
	public final static int JNBD_SETFLOATSTATICFIELD_ID = 52;
	public final static int JNBD_SETDOUBLESTATICFIELD_ID = 53;
	public final static int JNBD_SETCHARSTATICFIELD_ID = 54;
	public final static int JNBD_SETBYTESTATICFIELD_ID = 55;
	public final static int JNBD_SETBOOLSTATICFIELD_ID = 56;
	public final static int JNBD_SETOBJSTATICFIELD_ID = 57;
	/**
	 * Ids 58 to 62 are single operations with no per-type variants, placed between the field and
	 * property sections.
	 */
	public final static int JNBD_POLL_ID = 58;
	public final static int JNBD_CLOSE_ID = 59;
	public final static int JNBD_SYNCHRONIZEDCALL_ID = 60;
	public final static int JNBD_GETVALUE_ID = 61;
	public final static int JNBD_GETVALUEARRAY_ID = 62;
	/**
	 * Instance property reads, 63 to 71, repeat the field layout in the same nine-type order; each
	 * property id is 41 above its field counterpart, e.g. get int instance field 22 and get int
	 * instance property 63, or set int static field 49 and set int static property 90.
	 */
	public final static int JNBD_GETINTINSTANCEPROPERTY_ID = 63;
	public final static int JNBD_GETSHORTINSTANCEPROPERTY_ID = 64;
	public final static int JNBD_GETLONGINSTANCEPROPERTY_ID = 65;
	public final static int JNBD_GETFLOATINSTANCEPROPERTY_ID = 66;
	public final static int JNBD_GETDOUBLEINSTANCEPROPERTY_ID = 67;
	public final static int JNBD_GETCHARINSTANCEPROPERTY_ID = 68;
	public final static int JNBD_GETBYTEINSTANCEPROPERTY_ID = 69;
	public final static int JNBD_GETBOOLINSTANCEPROPERTY_ID = 70;
	public final static int JNBD_GETOBJINSTANCEPROPERTY_ID = 71;
	/**
	 * Instance property writes, 72 to 80, are nine above the reads, as with fields.
	 */
	public final static int JNBD_SETINTINSTANCEPROPERTY_ID = 72;
	public final static int JNBD_SETSHORTINSTANCEPROPERTY_ID = 73;
	public final static int JNBD_SETLONGINSTANCEPROPERTY_ID = 74;
	public final static int JNBD_SETFLOATINSTANCEPROPERTY_ID = 75;
	public final static int JNBD_SETDOUBLEINSTANCEPROPERTY_ID = 76;
	public final static int JNBD_SETCHARINSTANCEPROPERTY_ID = 77;
	public final static int JNBD_SETBYTEINSTANCEPROPERTY_ID = 78;
	public final static int JNBD_SETBOOLINSTANCEPROPERTY_ID = 79;
	public final static int JNBD_SETOBJINSTANCEPROPERTY_ID = 80;
	/**
	 * Static property reads take 81 to 89.
	 */
	public final static int JNBD_GETINTSTATICPROPERTY_ID = 81;
	public final static int JNBD_GETSHORTSTATICPROPERTY_ID = 82;
	public final static int JNBD_GETLONGSTATICPROPERTY_ID = 83;
	public final static int JNBD_GETFLOATSTATICPROPERTY_ID = 84;
	public final static int JNBD_GETDOUBLESTATICPROPERTY_ID = 85;
	public final static int JNBD_GETCHARSTATICPROPERTY_ID = 86;
	public final static int JNBD_GETBYTESTATICPROPERTY_ID = 87;
	public final static int JNBD_GETBOOLSTATICPROPERTY_ID = 88;
	public final static int JNBD_GETOBJSTATICPROPERTY_ID = 89;
	/**
	 * Static property writes end at 98, the last typed block.
	 */
	public final static int JNBD_SETINTSTATICPROPERTY_ID = 90;
	public final static int JNBD_SETSHORTSTATICPROPERTY_ID = 91;
	public final static int JNBD_SETLONGSTATICPROPERTY_ID = 92;
	public final static int JNBD_SETFLOATSTATICPROPERTY_ID = 93;
	public final static int JNBD_SETDOUBLESTATICPROPERTY_ID = 94;
	public final static int JNBD_SETCHARSTATICPROPERTY_ID = 95;
	public final static int JNBD_SETBYTESTATICPROPERTY_ID = 96;
	public final static int JNBD_SETBOOLSTATICPROPERTY_ID = 97;
	public final static int JNBD_SETOBJSTATICPROPERTY_ID = 98;

	/**
	 * Event ids are ordered by verb, then scope: add static 99, add instance 100, remove static
	 * 101, remove instance 102.
	 */
	public final static int JNBD_ADDSTATICEVENT_ID = 99;
	public final static int JNBD_ADDINSTANCEEVENT_ID = 100;
	public final static int JNBD_REMOVESTATICEVENT_ID = 101;
	public final static int JNBD_REMOVEINSTANCEEVENT_ID = 102;

	/**
	 * A single id between the event block and the ref/out calls.
	 */
	public final static int JNBD_ADDREFERENCE_ID = 103;

	/**
	 * Unlike the ordinary call blocks, the ref/out calls have one id each for static and virtual,
	 * with no per-return-type variants.
	 */
	public final static int JNBD_REFOUTSTATICCALL_ID = 104;
	public final static int JNBD_REFOUTVIRTUALCALL_ID = 105;

	/**
	 * Upper bound equal to the last assigned id, so the range is inclusive and holds 106 ids
	 * counting 0; keeping it equal to the highest id means raising it whenever an id is appended.
	 */
	public final static int JNBD_MAX_ID = 105;


	/**
	 * Name strings follow the same order as the ids and use lower camel case. Where the constant
	 * name abbreviates, the string spells the word out: BOOL becomes "boolean" and OBJ becomes
	 * "object".
	 */
	public final static String JNBD_CONSTRUCT = "construct";
	public final static String JNBD_RELEASE = "release";
	/**
	 * A string and its id belong together only by sharing a name, and nothing here links them, so
	 * adding an operation means adding both constants and keeping their names in step.
	 */
	public final static String JNBD_VOIDSTATICCALL = "voidStaticCall";
	public final static String JNBD_INTSTATICCALL = "intStaticCall";
	public final static String JNBD_SHORTSTATICCALL = "shortStaticCall";
	public final static String JNBD_LONGSTATICCALL = "longStaticCall";
	public final static String JNBD_FLOATSTATICCALL = "floatStaticCall";
	public final static String JNBD_DOUBLESTATICCALL = "doubleStaticCall";
	public final static String JNBD_CHARSTATICCALL = "charStaticCall";
	public final static String JNBD_BYTESTATICCALL = "byteStaticCall";
	public final static String JNBD_BOOLSTATICCALL = "booleanStaticCall";
	public final static String JNBD_OBJSTATICCALL = "objectStaticCall";
	/**
	 * Virtual call names differ from the static ones only in "Virtual" replacing "Static", e.g.
	 * "longStaticCall" and "longVirtualCall".
	 */
	public final static String JNBD_VOIDVIRTUALCALL = "voidVirtualCall";
	public final static String JNBD_INTVIRTUALCALL = "intVirtualCall";
	public final static String JNBD_SHORTVIRTUALCALL = "shortVirtualCall";
	public final static String JNBD_LONGVIRTUALCALL = "longVirtualCall";
	public final static String JNBD_FLOATVIRTUALCALL = "floatVirtualCall";
	public final static String JNBD_DOUBLEVIRTUALCALL = "doubleVirtualCall";
	public final static String JNBD_CHARVIRTUALCALL = "charVirtualCall";
	public final static String JNBD_BYTEVIRTUALCALL = "byteVirtualCall";
	public final static String JNBD_BOOLVIRTUALCALL = "booleanVirtualCall";
	public final static String JNBD_OBJVIRTUALCALL = "objectVirtualCall";
	/**
	 * Field names follow the pattern get or set, then the type, then Instance or Static, then
	 * Field, e.g. "getIntInstanceField" and "setLongStaticField".
	 */
	public final static String JNBD_GETINTINSTANCEFIELD = "getIntInstanceField";
	public final static String JNBD_GETSHORTINSTANCEFIELD = "getShortInstanceField";
	public final static String JNBD_GETLONGINSTANCEFIELD = "getLongInstanceField";
	public final static String JNBD_GETFLOATINSTANCEFIELD = "getFloatInstanceField";
	public final static String JNBD_GETDOUBLEINSTANCEFIELD = "getDoubleInstanceField";
	public final static String JNBD_GETCHARINSTANCEFIELD = "getCharInstanceField";
	public final static String JNBD_GETBYTEINSTANCEFIELD = "getByteInstanceField";
	public final static String JNBD_GETBOOLINSTANCEFIELD = "getBooleanInstanceField";
	public final static String JNBD_GETOBJINSTANCEFIELD = "getObjectInstanceField";
	public final static String JNBD_SETINTINSTANCEFIELD = "setIntInstanceField";
	public final static String JNBD_SETSHORTINSTANCEFIELD = "setShortInstanceField";
	public final static String JNBD_SETLONGINSTANCEFIELD = "setLongInstanceField";
	public final static String JNBD_SETFLOATINSTANCEFIELD = "setFloatInstanceField";
	public final static String JNBD_SETDOUBLEINSTANCEFIELD = "setDoubleInstanceField";
	public final static String JNBD_SETCHARINSTANCEFIELD = "setCharInstanceField";
	public final static String JNBD_SETBYTEINSTANCEFIELD = "setByteInstanceField";
	public final static String JNBD_SETBOOLINSTANCEFIELD = "setBooleanInstanceField";
	public final static String JNBD_SETOBJINSTANCEFIELD = "setObjectInstanceField";
	public final static String JNBD_GETINTSTATICFIELD = "getIntStaticField";
	public final static String JNBD_GETSHORTSTATICFIELD = "getShortStaticField";
	public final static String JNBD_GETLONGSTATICFIELD = "getLongStaticField";
	public final static String JNBD_GETFLOATSTATICFIELD = "getFloatStaticField";
	public final static String JNBD_GETDOUBLESTATICFIELD = "getDoubleStaticField";
	public final static String JNBD_GETCHARSTATICFIELD = "getCharStaticField";
	public final static String JNBD_GETBYTESTATICFIELD = "getByteStaticField";
	public final static String JNBD_GETBOOLSTATICFIELD = "getBooleanStaticField";
	public final static String JNBD_GETOBJSTATICFIELD = "getObjectStaticField";
	public final static String JNBD_SETINTSTATICFIELD = "setIntStaticField";
	public final static String JNBD_SETSHORTSTATICFIELD = "setShortStaticField";
	public final static String JNBD_SETLONGSTATICFIELD = "setLongStaticField";
	public final static String JNBD_SETFLOATSTATICFIELD = "setFloatStaticField";
	public final static String JNBD_SETDOUBLESTATICFIELD = "setDoubleStaticField";
	public final static String JNBD_SETCHARSTATICFIELD = "setCharStaticField";
	public final static String JNBD_SETBYTESTATICFIELD = "setByteStaticField";
	public final static String JNBD_SETBOOLSTATICFIELD = "setBooleanStaticField";
	public final static String JNBD_SETOBJSTATICFIELD = "setObjectStaticField";
	/**
	 * These five names have no type part; "getValueArray" is a separate operation from "getValue",
	 * not a typed variant of it.
	 */
	public final static String JNBD_POLL = "poll";
	public final static String JNBD_CLOSE = "close";
	public final static String JNBD_SYNCHRONIZEDCALL = "synchronizedCall";
	public final static String JNBD_GETVALUE = "getValue";
	public final static String JNBD_GETVALUEARRAY = "getValueArray";
	/**
	 * Property names repeat the field pattern with Property in place of Field, e.g.
	 * "getIntInstanceProperty" beside "getIntInstanceField".
	 */
	public final static String JNBD_GETINTINSTANCEPROPERTY = "getIntInstanceProperty";
	public final static String JNBD_GETSHORTINSTANCEPROPERTY = "getShortInstanceProperty";
	public final static String JNBD_GETLONGINSTANCEPROPERTY = "getLongInstanceProperty";
	public final static String JNBD_GETFLOATINSTANCEPROPERTY = "getFloatInstanceProperty";
	public final static String JNBD_GETDOUBLEINSTANCEPROPERTY = "getDoubleInstanceProperty";
	public final static String JNBD_GETCHARINSTANCEPROPERTY = "getCharInstanceProperty";
	public final static String JNBD_GETBYTEINSTANCEPROPERTY = "getByteInstanceProperty";
	public final static String JNBD_GETBOOLINSTANCEPROPERTY = "getBooleanInstanceProperty";
	public final static String JNBD_GETOBJINSTANCEPROPERTY = "getObjectInstanceProperty";
	public final static String JNBD_SETINTINSTANCEPROPERTY = "setIntInstanceProperty";
	public final static String JNBD_SETSHORTINSTANCEPROPERTY = "setShortInstanceProperty";
	public final static String JNBD_SETLONGINSTANCEPROPERTY = "setLongInstanceProperty";
	public final static String JNBD_SETFLOATINSTANCEPROPERTY = "setFloatInstanceProperty";
	public final static String JNBD_SETDOUBLEINSTANCEPROPERTY = "setDoubleInstanceProperty";
	public final static String JNBD_SETCHARINSTANCEPROPERTY = "setCharInstanceProperty";
	public final static String JNBD_SETBYTEINSTANCEPROPERTY = "setByteInstanceProperty";
	public final static String JNBD_SETBOOLINSTANCEPROPERTY = "setBooleanInstanceProperty";
	public final static String JNBD_SETOBJINSTANCEPROPERTY = "setObjectInstanceProperty";
	public final static String JNBD_GETINTSTATICPROPERTY = "getIntStaticProperty";
	public final static String JNBD_GETSHORTSTATICPROPERTY = "getShortStaticProperty";
	public final static String JNBD_GETLONGSTATICPROPERTY = "getLongStaticProperty";
	public final static String JNBD_GETFLOATSTATICPROPERTY = "getFloatStaticProperty";
	public final static String JNBD_GETDOUBLESTATICPROPERTY = "getDoubleStaticProperty";
	public final static String JNBD_GETCHARSTATICPROPERTY = "getCharStaticProperty";
	public final static String JNBD_GETBYTESTATICPROPERTY = "getByteStaticProperty";
	public final static String JNBD_GETBOOLSTATICPROPERTY = "getBooleanStaticProperty";
	public final static String JNBD_GETOBJSTATICPROPERTY = "getObjectStaticProperty";
	public final static String JNBD_SETINTSTATICPROPERTY = "setIntStaticProperty";
	public final static String JNBD_SETSHORTSTATICPROPERTY = "setShortStaticProperty";
	public final static String JNBD_SETLONGSTATICPROPERTY = "setLongStaticProperty";
	public final static String JNBD_SETFLOATSTATICPROPERTY = "setFloatStaticProperty";
	public final static String JNBD_SETDOUBLESTATICPROPERTY = "setDoubleStaticProperty";
	public final static String JNBD_SETCHARSTATICPROPERTY = "setCharStaticProperty";
	public final static String JNBD_SETBYTESTATICPROPERTY = "setByteStaticProperty";
	public final static String JNBD_SETBOOLSTATICPROPERTY = "setBooleanStaticProperty";
	public final static String JNBD_SETOBJSTATICPROPERTY = "setObjectStaticProperty";

	/**
	 * Event names put the verb first and the scope second, in the same order as their ids 99 to
	 * 102, so the two lists match item for item.
	 */
	public final static String JNBD_ADDSTATICEVENT = "addStaticEvent";
	public final static String JNBD_ADDINSTANCEEVENT = "addInstanceEvent";
	public final static String JNBD_REMOVESTATICEVENT = "removeStaticEvent";
	public final static String JNBD_REMOVEINSTANCEEVENT = "removeInstanceEvent";

	public final static String JNBD_ADDREFERENCE = "addReference";

	/**
	 * These pair with ids 104 and 105 and are the only names that begin with refOut.
	 */
	public final static String JNBD_REFOUTSTATICCALL = "refOutStaticCall";
	public final static String JNBD_REFOUTVIRTUALCALL = "refOutVirtualCall";


}
