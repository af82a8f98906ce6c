/*
 * Routes member-function calls on built-in CFML values to method handles and coerces their
 * arguments. A receiver class maps to a TYPE_ integer through clazzVsType, and that integer maps
 * to a shared mapper instance through typeVsMapperClass. The mapper returns the MethodHandleData
 * for a method name and argument count. resolveArgs then converts the caller's arguments in place
 * to the primitive, Date or String parameter types that the handle declares. Both maps are filled
 * once by the static initializer, before any call can reach them.
 */
package coldfusion.runtime.java;

import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.excel.ExcelInfo;
import coldfusion.image.Image;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.sql.Table;
import coldfusion.util.DateUtils;
import coldfusion.xml.XmlNodeList;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MethodHandleFactory
{
       /**
        * Integer keys that join the two maps: each class in clazzVsType is tied to one of these
        * values, and the same value selects its mapper in typeVsMapperClass.
        */
       static final Integer TYPE_STRING = 1;

   static final Integer TYPE_LIST = 2;

   static final Integer TYPE_MAP = 3;

   static final Integer TYPE_DATE = 4;

   static final Integer TYPE_SPREADSHEET = 5;

   static final Integer TYPE_IMAGE = 6;

   static final Integer TYPE_QUERY = 7;

   static final Integer TYPE_XML = 8;

   static final Integer TYPE_NEO_EXCEPTION = 9;


   /**
    * Holds one mapper instance per type, and every call to getHandle shares it.
    */
   static HashMap<Integer,AbstractMethodHandleMapper> typeVsMapperClass;
   static HashMap<Class,Integer> clazzVsType;
   /**
    * Holds the Class.getName() values of the parameter types that resolveArgs converts. Primitives
    * report their keyword names, such as int, so a boxed Integer parameter is not in the set and
    * its argument passes through unchanged.
    */
   static HashSet<String> typeString;

    /**
     * List of classes which should be treated as NeoObject in member function
     */
    public static List<Class> memberFunctionClazz = new ArrayList<Class>();

    static {
        // Holds the same nine classes as the keys of clazzVsType, in the same order.
        memberFunctionClazz.add(String.class);
        memberFunctionClazz.add(List.class);
        memberFunctionClazz.add(Map.class);
        memberFunctionClazz.add(Date.class);
        memberFunctionClazz.add(ExcelInfo.class);
        memberFunctionClazz.add(Image.class);
        memberFunctionClazz.add(Table.class);
        memberFunctionClazz.add(XmlNodeList.class);
        memberFunctionClazz.add(Exception.class);
    }


   static{
       typeVsMapperClass = new HashMap<Integer, AbstractMethodHandleMapper>();
       clazzVsType = new HashMap<Class, Integer>();

       typeString = new HashSet<>();

       clazzVsType.put(String.class, TYPE_STRING);
       clazzVsType.put(List.class, TYPE_LIST);
       clazzVsType.put(Map.class, TYPE_MAP);
       clazzVsType.put(Date.class, TYPE_DATE);
       clazzVsType.put(ExcelInfo.class, TYPE_SPREADSHEET);
       clazzVsType.put(Image.class, TYPE_IMAGE);
       clazzVsType.put(Table.class, TYPE_QUERY);
       clazzVsType.put(XmlNodeList.class, TYPE_XML);
       clazzVsType.put(Exception.class, TYPE_NEO_EXCEPTION);


       typeVsMapperClass.put(TYPE_STRING,new StringHandleMapper());
       typeVsMapperClass.put(TYPE_LIST,new ArrayHandleMapper());
       typeVsMapperClass.put(TYPE_MAP,new StructHandleMapper());
       typeVsMapperClass.put(TYPE_DATE,new DateHandleMapper());
       typeVsMapperClass.put(TYPE_SPREADSHEET,new SpreadsheetHandleMapper());
       typeVsMapperClass.put(TYPE_IMAGE,new ImageHandleMapper());
       typeVsMapperClass.put(TYPE_QUERY,new QueryHandleMapper());
       typeVsMapperClass.put(TYPE_XML,new XMLHandleMapper());
       typeVsMapperClass.put(TYPE_NEO_EXCEPTION,new ExceptionHandleMapper());

       typeString.add("boolean");
       typeString.add("int");
       typeString.add("double");
       typeString.add("java.util.Date");
       typeString.add("java.lang.String");
   }

    public static MethodHandleData getHandle(Class clazz,String methodName,int paramCount){
        // The lookup uses the exact Class as key, with no superclass or interface search, so
        // callers must pass one of the registered classes, such as List.class rather than
        // ArrayList.class.
        Integer clazzType = clazzVsType.get(clazz);
        AbstractMethodHandleMapper mapperClass = typeVsMapperClass.get(clazzType);
        return mapperClass.getMethodHandler(methodName, paramCount);
    }

    /**
     * Resolve argument type for particular Method
     */
    public static Object[] resolveArgs(MethodHandleData methodHandleData, Object[] args,int skipCount){
        MethodHandle methodHandle = methodHandleData.getMethodHandle();
        List<Class<?>> argClazz = methodHandle.type().parameterList();

        // argClazz covers every parameter of the handle's type, and the first skipCount entries
        // are skipped, so parameter i lines up with args[i - skipCount]. For a handle typed
        // (String, int, double) with skipCount 1, args[0] is cast to int and args[1] to double.
        for(int i = skipCount;i<argClazz.size();i++){
            Class<?> aClass = argClazz.get(i);
            String argType = aClass.getName();

            // An argument whose parameter type name is not in typeString keeps the caller's object
            // untouched.
            if(typeString.contains(argType)){
                try{

                    if(argType.equals("boolean")){
                        args[i-skipCount] = Cast._boolean(args[i-skipCount]);
                    }else if(argType.equals("int")){
                        args[i-skipCount] = Cast._int(args[i-skipCount]);
                    }else if(argType.equals("double")){
                        args[i-skipCount] = Cast._double(args[i-skipCount]);
                    }else if(argType.equals("java.util.Date") && args[i-skipCount] instanceof String){
                      //  convert string to date
                      try {
                          // Only a String argument is parsed; any other object given for a Date
                          // parameter passes through as is. A parse failure is reported with the
                          // 1-based argument position, i + 1 - skipCount.
                          args[i-skipCount] = DateUtils.parseDateTime((String)args[i-skipCount]);
                      }catch (IllegalDateFormatException ex){
                          throw new IllegalFuncArgumentException(methodHandleData.getMethodName(), args[i-skipCount].toString(), i + 1 - skipCount,aClass);

                      }
                    }else if(argType.equals("java.lang.String")){
                        Object obj = args[i-skipCount];
                        /**
                         * converting a double with an integral value to the string
                         * of that integral value
                         */
                        if(obj instanceof java.lang.Double && Cast._int(obj) == Double.class.cast(obj)){
                            int val = Cast._int(obj);
                            args[i-skipCount] = val+"";
                        }else{
                            args[i-skipCount] = obj.toString();
                        }
                    }
                }catch (ExpressionException exp){
                    // Any ExpressionException from the Cast conversions is rethrown as
                    // IllegalFuncArgumentException, naming the method, the offending value and its
                    // 1-based position.
                    throw new IllegalFuncArgumentException(methodHandleData.getMethodName(), args[i-skipCount].toString(), i + 1 - skipCount,aClass);
                }

            }
        }
        // The same array is returned after the in-place conversion, so the caller's array also
        // holds the converted values.
        return args;
    }

}
