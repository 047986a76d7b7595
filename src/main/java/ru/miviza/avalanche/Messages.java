package ru.miviza.avalanche;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import ru.miviza.util.ResourceBundleXML;

/**Сообщения, загружаемые из локализуемого ресурса LocaleStrings пакета класса.*/
public class Messages implements Serializable{
    
    /**
     * Fixed value keeps serialized forms compatible when the class changes.
     */
    public static final long serialVersionUID=-5641664173441662525L;
    
    /**Код сообщения о неизвестном ключе в локализуемом файле сообщений*/
    public static final String SYS0001W="SYS0001W";
    
    /**Код ошибки: тип сообщения вне допустимого диапазона*/
    public static final String SYS0002E="SYS0002E";
    
    /**Код ошибки: литера вида сообщения вне допустимого диапазона*/
    public static final String SYS0003E="SYS0003E";

    
    /**Коды сообщений группы SYS01*/
    public static final String[] SYS01={
        /*0*/"SYS0100W",
        /*1*/"SYS0101E",
        /*2*/"SYS0102E",
        /*3*/"SYS0103W",
        /*4*/"SYS0104W",
        /*5*/"SYS0105W",
        /*6*/"SYS0106E",
        /*7*/"SYS0107I",
        /*8*/"SYS0108E",
        /*9*/""
    };
    
    /**Коды сообщений группы SYS02*/
    public static final String[] SYS02={
        /*0*/"SYS0200I",
        /*1*/"SYS0201E",
        /*2*/"SYS0202E",
        /*3*/"SYS0203I",
        /*4*/"SYS0204E",
        /*5*/"SYS0205I",
        /*6*/"SYS0206E",
        /*7*/"SYS0207E",
        /*8*/"SYS0208I",
        /*9*/"SYS0209E",
        /*10*/"SYS0210I",
        /*11*/"SYS0211E",
        /*12*/"SYS0212I",
        /*13*/"SYS0213E",
        /*14*/"SYS0214E",
        /*15*/"SYS0215E",
        /*16*/"SYS0216E",
        /*17*/"SYS0217E",
        /*18*/"SYS0218E",
        /*19*/"SYS0219E",
        /*20*/"SYS0220I",
        /*21*/"SYS0221W",
        /*22*/"SYS0250E",
        /*23*/"SYS0251E",
        /*24*/"SYS0252E",
        /*25*/""
    };
    
    
    /**
     * These standalone codes differ in letter from the SYS01 entries with the same numbers.
     */
    public static final String SYS0106I="SYS0106I";
    
    public static final String SYS0107E="SYS0107E";
    
    public static final String SYS0108E="SYS0108E";
    
    public static final String SYS0109I="SYS0109I";
    
    
    /**Типы сообщений*/
    private static final String[] types={
            "SYS",
            "SQL"        
    };
    
    /**Литеры для последней части кода сообщения*/
    private static final char[] chars={
            'I',
            'W',
            'D',
            'E',
            'C'        
    };
    
    /**Формат кода сообщения*/
    private static final ThreadLocal<DecimalFormat> format=ThreadLocal.withInitial(()->new DecimalFormat("0000"));
    
    /**Ресурс локализованных сообщений*/
    private static ResourceBundle bundle=null;

    /**Загрузка ресурса сообщений*/
    static{
        // The bundle base name is built from this class's package, so LocaleStrings must sit in
        // the same package.
        String rbPath=Messages.class.getPackage().getName()+'.'+"LocaleStrings";
        // Loaded once at class initialization; every lookup below shares this bundle.
        bundle=ResourceBundleXML.getBundle(rbPath, new ResourceBundleXML.Control());
    }
    
    /**Возвращает сообщение для данного ключа  'без' параметров
     * @param key (String) ключ сообщения
     * @return (String) отформатированное сообщение
     */
    public static String getMessage(String key){
        // The cast picks the Object[] overload; with null args MessageFormat substitutes nothing.
        return getMessage(key, (Object[])null);
    }
    
    /**Возвращает сообщение для данного ключа с параметрами
     * @param key (String) ключ сообщения
     * @param args (Object[]) подставляемые параметры в ключ
     * @return (String) отформатированной сообщение
     */
    public static String getMessage(String key, Object args[]){
        return getMessage(key, args, true);
    }
    
    /**Возвращает сообщение для данного ключа с параметрами
     * @param key (String) ключ сообщения
     * @param args (Object[]) подставляемые параметры в ключ
     * @param prefix (boolean) признак вывода вначале ключа
     * @return (String) отформатированной сообщение
     */
    public static String getMessage(String key, Object args[],boolean prefix){
        try{
            String message=bundle.getString(key);
            // With prefix the key and a space precede the text, e.g. "SYS0100W text".
            if(prefix)
                return key+' '+MessageFormat.format(message,args);
            else
                return MessageFormat.format(message,args);
         }
        catch(Throwable th){
            // Any failure in lookup or formatting, including a missing key or bad pattern, yields
            // the SYS0001W warning with the requested key as its argument. If SYS0001W itself is
            // absent, this lookup throws out of the method.
            return SYS0001W+' '+MessageFormat.format(bundle.getString(SYS0001W),key);
        }
    }
    
    /**Возвращает стандартизованное сообщение, ключ которого составляется из типа, кода и литеры вида сообщения
     * @param type индекс типа сообщения
     * @param code числовой код сообщения
     * @param letter индекс литеры вида сообщения
     * @param args подставляемые параметры
     * @return (String) отформатированное сообщение
     */
    public final static String getMessage(int type, int code, int letter, Object[] args){
        // Out-of-range type or letter returns an error message instead of throwing; the
        // arguments give the valid index range, e.g. 0 and 1 for types.
        if(type<0||type>=types.length)
            return getMessage(SYS0002E,new Object[]{Integer.valueOf(0),Integer.valueOf(types.length-1)});
        else
            if(letter<0||letter>=chars.length) 
                return getMessage(SYS0003E,new Object[]{Integer.valueOf(0),Integer.valueOf(chars.length-1)});
            else
                return getMessage(types[type]+format.get().format(code)+chars[letter],args);
    }


    /**Возвращает ключ ошибки
     * @param type индекс типа сообщения
     * @param code числовой код сообщения
     * @return ключ сообщения с литерой 'E'
     */
    public static String getErrorKey(int type, int code) {
        // No range check here: a type outside types throws ArrayIndexOutOfBoundsException. Index
        // 3 of chars is 'E', so type 0, code 207 gives "SYS0207E".
        return types[type]+format.get().format(code)+chars[3];
    }
    
    /**Возвращает строку содержащую стек вызовов из указанного исключения
     * @param th (Throwable)
     * @return (String) строка стека вызовов
     */
    public static String printStackTrace(Throwable th){
        // The stack trace is written into memory and returned as text instead of going to standard
        // error.
        StringWriter sw=new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    
}
