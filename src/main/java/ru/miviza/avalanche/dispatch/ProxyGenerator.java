/*
 * Builds, at run time, a class that implements a given interface on top of ThresholdBrick,
 * emitting its bytecode call by call through Reflector against a bridge chosen by
 * Reflector.isPrimary(). getProxyClass generates and defines the class once per interface name,
 * then caches both the class and the list of methods that received bodies; bindMethods and
 * getMethods later hand that list out. Each bodied method packs its name, parameter classes and
 * boxed arguments into a call to the proxy's invokeService and converts the Object result to the
 * declared return type. Its error path builds an AvalancheRemote from Messages.getErrorKey and
 * describeError. Until getProxyClass has run for an interface, bindMethods and getMethods yield
 * null for it.
 */
package ru.miviza.avalanche.dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import ru.miviza.util.Resources;
import ru.miviza.util.Utils;

/**
 * Генератор прокси классов интерфейсов
 */
public final class ProxyGenerator extends Resources {

  /**
   * Maps interface names from Class.getName() to their defined proxy classes; written only after
   * definition succeeds, so a failed generation is attempted again on the next call.
   */
  private Hashtable<String,Class<?>> classCache = new Hashtable<String,Class<?>>();
  /**
   * Same key as classCache; holds only the methods that got a generated body, which is the list
   * ThresholdBrick instances receive through bindMethods.
   */
  private Hashtable<String,ArrayList<Method>> methodCache = new Hashtable<String,ArrayList<Method>>();

  private String handlerPath;

  public ProxyGenerator() {
    // handlerPath is this class's package as an internal name plus "/ThresholdBrick", the base of
    // every proxy: "ru/miviza/avalanche/dispatch/ThresholdBrick".
    handlerPath = new StringBuilder(getClass().getPackage().getName().replace('.', '/')).append("/ThresholdBrick").toString();
  }
  /**
   * Builds the same handlerPath as the no-argument constructor; the dispatcher class is only
   * handed to the Resources constructor.
   */
  public ProxyGenerator(Class<?> dispatcher) {
    super(dispatcher);
    handlerPath = new StringBuilder(getClass().getPackage().getName().replace('.', '/')).append("/ThresholdBrick").toString();
  }

  /**
   * Gives a ThresholdBrick the method list stored for interface i; any other object is left
   * untouched, and if getProxyClass has not yet built i, setMethods receives null.
   */
  public void bindMethods(Class<?> i, Object obj) {
    String key = i.getName();
    if (obj instanceof ThresholdBrick) {
      ((ThresholdBrick)obj).setMethods(methodCache.get(key));
    }
  }
      
  /**
   * Returns a non-interface class unchanged, a cached proxy when one exists, and otherwise
   * generates, defines and caches a new one; on a definition failure the stack trace is printed
   * and null is returned.
   */
  public Class<?> getProxyClass(Class<?> i) {
    if (!i.isInterface())
      return i;

    String key = i.getName();
    Class<?> proxyClass = classCache.get(key), classFromBytes;

    if (proxyClass == null) {
      String proxyName = Utils.getProxyName(key);
      Bridge cw;
      // The bridge here and the wrapper in wrapMethodVisitor are picked by the same isPrimary()
      // test.
      if (Reflector.isPrimary()) {
        cw = new PlainBridge();
      } else {
        cw = new SealedBridge();
      }
      
      // proxyPath is the internal form used both as the generated class name and as the owner of
      // the invokeService and describeError calls emitted below.
      String proxyPath = proxyName.replace('.', '/');
      Object mv, l0, l1, l2;

      // The class is begun with its own internal name, handlerPath and the interface's internal
      // name, so a.b.Svc is passed as a/b/Svc.
      mv = wrapMethodVisitor(cw.invoke(proxyPath, handlerPath, key.replace('.', '/')));
      Reflector.invokeByHash(1879232984, mv, null);

      // <init>()V
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(62370983), 0});
      // The generated constructor calls handlerPath's <init>()V, so ThresholdBrick needs a
      // no-argument constructor reachable from the proxy.
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-439509727), handlerPath, "<init>", "()V", false});
      Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-1881067216)});
      Reflector.invokeByHash(1879518074, mv, new Object[]{1, 1});
      Reflector.invokeByHash(1584642960, mv, null);

      ArrayList<Method> am = new ArrayList<Method>();
      
      // methods
      Method[] methods = i.getDeclaredMethods();
      for (int n = 0; n < methods.length; n++) {
        Method method = methods[n];
        String methodName = method.getName();
        Class<?>[] exceptionTypes = method.getExceptionTypes();
        Class<?>[] parameterTypes = method.getParameterTypes();
        String returnType = Reflector.toDescriptor(method.getReturnType().getName());
        int modifier = method.getModifiers();
        
        String[] parameterDescriptors = new String[parameterTypes.length];

        for (int k = 0; k < parameterTypes.length; k++) {
          parameterDescriptors[k] = Reflector.toDescriptor(parameterTypes[k].getName());
        }

        StringBuilder sb = new StringBuilder().append('(');

        for (int k = 0; k < parameterDescriptors.length; k++) {
          sb.append(parameterDescriptors[k]);
        }
        sb.append(')').append(returnType);
          
        String[] exceptionTypeNames = new String[exceptionTypes.length];
        for (int k = 0; k < exceptionTypes.length; k++) {
          exceptionTypeNames[k] = exceptionTypes[k].getName().replace('.', '/');
        }
        // The short-circuit keeps exceptionTypeNames[0] from being read when nothing is declared.
        // A method declaring several exceptions is still emitted without a body, and only its
        // first exception name is passed along.
        if (exceptionTypeNames.length != 1 || exceptionTypeNames[0].hashCode() != 1831120528) {
          // methods without the single expected exception are only declared, without a body
          cw.invokeMethod(method.getModifiers(), methodName, sb.toString(), exceptionTypeNames.length == 0 ? null : exceptionTypeNames[0]);
          continue;
        }
        
        // The list follows getDeclaredMethods order, which Java does not fix, so code reading it
        // should not depend on a particular order.
        am.add(method);
        
        // instructions
        mv = wrapMethodVisitor(cw.invokeMethod(modifier & 0xfbff, methodName, sb.toString(), exceptionTypeNames[0]));
        // The method was opened with modifier & 0xfbff, which clears Modifier.ABSTRACT (0x400) so
        // the interface method can carry a body; the other flags pass through.
        Reflector.invokeByHash(1879232984, mv, null);

        l0 = l1 = l2 = null;
        // If creating any of the three label objects throws, the exception is swallowed and those
        // labels stay null when passed to the calls below.
        Class<?> labelClass = Reflector.findClass(Reflector.buildClassName(3));
        try {
          l0 = labelClass.newInstance();
          l1 = labelClass.newInstance();
          l2 = labelClass.newInstance();
        } catch (Exception e) { }

        // l0, l1 and l2 are passed together with java/lang/Throwable, then each is passed alone:
        // l0 before the call sequence, l1 after the result conversion and l2 before the error
        // path.
        Reflector.invokeByHash(-1566185694, mv, new Object[]{l0, l1, l2, "java/lang/Throwable"});
        Reflector.invokeByHash(-1865426839, mv, new Object[]{l0});

        Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(62370983), 0});
        // The method name and a java/lang/Class array sized by pushIndex supply the first two
        // arguments of the invokeService signature below.
        Reflector.invokeByHash(-1587847424, mv, new Object[]{methodName});
        
        pushIndex(parameterDescriptors.length, mv);

        Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(641330170), "java/lang/Class"});

        // Each slot k gets the parameter's class; pushTypeClass yields the wrapper's TYPE field
        // for primitives, so an int parameter contributes Integer.TYPE, which is int.class.
        for (int k = 0; k < parameterDescriptors.length; k++) {
          Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(68063)});
          pushIndex(k, mv);
          pushTypeClass(parameterDescriptors[k], mv);
          Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-501674847)});
        }

        // Both counters feed the max stack and locals values: localSize counts parameter slots
        // after the receiver, stackSize adds one when there are parameters and one per long or
        // double.
        int stackSize = 0;
        int localSize = 0;

        pushIndex(parameterDescriptors.length, mv);
        if (parameterDescriptors.length > 0) {
          stackSize += 1;
        }
        
        Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(641330170), "java/lang/Object"});
        for (int k = 0; k < parameterDescriptors.length; k++) {
          char p = parameterDescriptors[k].charAt(0);
          Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(68063)});
          pushIndex(k, mv);
          boxArgument(p, localSize, mv);
          Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-501674847)});
          // long and double take two local slots, so J and D fall through to add the second; for
          // (int, long) slots 1 and 2 are loaded, localSize ends at 3 and stackSize at 2, giving 8
          // and 5.
          switch (p) {
          case 'J':
          case 'D':
            localSize += 1;
            stackSize += 1;
          default:
        }
          localSize += 1;
        }

        // invokeService is resolved against the proxy's own internal name, so it has to be
        // declared or inherited there with exactly this signature.
        Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), proxyPath, "invokeService", "(Ljava/lang/String;[Ljava/lang/Class;[Ljava/lang/Object;)Ljava/lang/Object;", false});

        char r = returnType.charAt(0);
        switch (r) {
          case 'V':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(79409)});
            break;
          case '[':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), returnType});
            break;
          case 'B':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Byte"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Byte", "byteValue", "()B", false});
            break;
          case 'C':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Character"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Character", "charValue", "()C", false});
            break;
          case 'S':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Short"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Short", "shortValue", "()S", false});
            break;
          case 'I':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Integer"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Integer", "intValue", "()I", false});
            break;
          case 'J':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Long"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Long", "longValue", "()J", false});
            break;
          case 'F':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Float"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Float", "floatValue", "()F", false});
            break;
          case 'D':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Double"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Double", "doubleValue", "()D", false});
            break;
          case 'Z':
            Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), "java/lang/Boolean"});
            Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), "java/lang/Boolean", "booleanValue", "()Z", false});
            break;
          default:
            // One reference descriptor, picked by its hash, gets no type instruction; any other L
            // descriptor loses its leading L and trailing semicolon, so Ljava/util/List; becomes
            // java/util/List.
            if (returnType.hashCode() != 1601768860) {
              Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(-1109349337), returnType.substring(1, returnType.length() - 1)});
            }
          }
        Reflector.invokeByHash(-1865426839, mv, new Object[]{l1});
        switch (r) {
          case 'Z':
          case 'B':
          case 'C':
          case 'S':
          case 'I':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-1517807943)});
            break;
          case 'J':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(1144703100)});
            break;
          case 'F':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(114648310)});
            break;
          case 'D':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-1660359052)});
            break;
          case 'V':
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-1881067216)});
            break;
          default:
            Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(-27902799)});
        }
        Reflector.invokeByHash(-1865426839, mv, new Object[]{l2});

        Reflector.invokeByHash(-1870462238, mv, new Object[]{Reflector.getConstant(499182418), Integer.valueOf(0), null, Integer.valueOf(1), new Object[]{"java/lang/Throwable"}});

        Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(1940128032), 1});          

        // The error path creates an AvalancheRemote whose constructor receives the String from
        // Messages.getErrorKey(II) and the Object[] from describeError.
        Reflector.invokeByHash(933589765, mv, new Object[]{Reflector.getConstant(77184), "ru/miviza/avalanche/AvalancheRemote"});
          
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(68063)});
        // Together with 250 below, this uses the same constant pushIndex emits for 0, giving the
        // two int arguments of getErrorKey.
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633995)});

        Reflector.invokeByHash(346600196, mv, new Object[]{Reflector.getConstant(-1848863120), 250});

        Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "ru/miviza/avalanche/Messages", "getErrorKey", "(II)Ljava/lang/String;", false});

        Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(62370983), 0});
  
        // Slot 1, written at the start of the error path, and the method name are the two
        // arguments describeError takes, typed Throwable and String.
        Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(62370983), 1});
        Reflector.invokeByHash(-1587847424, mv, new Object[]{methodName});
        Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(2035121011), proxyPath, "describeError", "(Ljava/lang/Throwable;Ljava/lang/String;)[Ljava/lang/Object;", false});

        Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-439509727), "ru/miviza/avalanche/AvalancheRemote", "<init>", "(Ljava/lang/String;[Ljava/lang/Object;)V", false});

        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(1940696869)});

        // max stack and locals
        Reflector.invokeByHash(1879518074, mv, new Object[]{stackSize + 6, localSize + 2});
        Reflector.invokeByHash(1584642960, mv, null);
      }

      // The bytes are taken only after every declared method has been visited, so a failure
      // partway through generation defines nothing.
      byte[] b = cw.toByteArray();
      
      try {
        classFromBytes = defineClassFromBytes(proxyName, b);
        classCache.put(key, classFromBytes);
        methodCache.put(key, am);
        return classFromBytes;
      } catch (Throwable e) {
        e.printStackTrace();
      }

      // Reached only after definition threw, while proxyClass is still null from the cache lookup.
      return proxyClass;
    }

    return proxyClass;
  }

  /**
   * Every method visitor passes through this wrapper, whose type follows the isPrimary() result.
   */
  private Object wrapMethodVisitor(Object mv) {
    if (Reflector.isPrimary()) {
      return new BridgeError(mv);
    }
    
    return new BridgeNotice(mv);
  }

  /**
   * Получение методов по имени класса интефейса
   * 
   * @param classname String
   * @return ArrayList<Method>
   */
  public ArrayList<Method> getMethods(String classname) {
    // Keyed by Class.getName(), such as a.b.Svc rather than a/b/Svc; returns null for an interface
    // not yet generated.
    return methodCache.get(classname);
  }      

  /**
   * Indexes 0 to 5 each have a dedicated constant with no operand; any other value goes to the
   * default branch and is passed as the operand, so 7 is emitted with 7 attached.
   */
  private void pushIndex(int idx, Object mv) {
    switch (idx) {
      case 0:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633995)});
        break;
      case 1:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633996)});
        break;
      case 2:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633997)});
        break;
      case 3:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633998)});
        break;
      case 4:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45633999)});
        break;
      case 5:
        Reflector.invokeByHash(1879411243, mv, new Object[]{Reflector.getConstant(45634000)});
        break;
      default:
        Reflector.invokeByHash(346600196, mv, new Object[]{Reflector.getConstant(1959408609), idx});
    }
  }

  /**
   * Reference and array descriptors push whatever Reflector.invokeHelper returns for the
   * descriptor; primitives read the wrapper's static TYPE field, so J yields Long.TYPE, and D or
   * any unlisted letter resolves to Double.
   */
  private void pushTypeClass(String descriptor, Object mv) {
    String cl;
    char c = descriptor.charAt(0);
    switch (c) {
      case 'L':
      case '[':
        Reflector.invokeByHash(-1587847424, mv, new Object[]{Reflector.invokeHelper(descriptor)});
        break;
      default:
        switch (c) {
          case 'Z':
            cl = "java/lang/Boolean";
            break;
          case 'C':
            cl = "java/lang/Character";
            break;
          case 'B':
            cl = "java/lang/Byte";
            break;
          case 'S':
            cl = "java/lang/Short";
            break;
          case 'I':
            cl = "java/lang/Integer";
            break;
          case 'F':
            cl = "java/lang/Float";
            break;
          case 'J':
            cl = "java/lang/Long";
            break;
          case 'D':
          default:
            cl = "java/lang/Double";
        }
        Reflector.invokeByHash(-357497521, mv, new Object[]{Reflector.getConstant(211293476), cl, "TYPE", "Ljava/lang/Class;"}); // GETSTATIC
    }
  }
  
  /**
   * Loads the argument at local slot index + 1, slot 0 holding the receiver, then boxes primitives
   * with the wrapper's valueOf; after one long parameter, index 2 loads slot 3.
   */
  private void boxArgument(char descriptor, int index, Object mv) {
    switch (descriptor) {
    case 'B':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(69759151), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;", false});
      return;
    case 'C':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(69759151), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false});
      return;
    case 'D':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(65141546), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false});
      return;
    case 'F':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(66988588), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false});
      return;
    case 'I':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(69759151), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false});
      return;
    case 'J':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(72529714), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false});
      return;
    case 'S':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(69759151), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;", false});
      return;
    case 'Z':
      Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(69759151), index + 1});
      Reflector.invokeByHash(522820204, mv, new Object[]{Reflector.getConstant(-1534607130), "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false});
      return;
    }
    // Descriptors starting with L or [ reach this line and are loaded without any boxing call.
    Reflector.invokeByHash(-1374779844, mv, new Object[]{Reflector.getConstant(62370983), index + 1});
  }

}
