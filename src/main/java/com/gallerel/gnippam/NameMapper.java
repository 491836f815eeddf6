/*
 * Maps Java types, package names and methods to IDL-style names. Type names come from a fixed
 * table of primitives and core classes. Arrays become boxed sequence names, and any other class
 * becomes its dotted name with underscores. Every type result is cached in a static table. Method
 * names are built per class: the first lookup of a method calls mangleAllMethods, which groups the
 * class's public methods by lower-cased name and stores one mangled name per method in a per-class
 * table. The property helpers separately derive attribute operation names for getters, setters and
 * is-methods.
 */
package com.gallerel.gnippam;

import java.io.Externalizable;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class NameMapper 
{
    /**
     * Prefix for IDL names of array types; getMappedTypeName appends the dimension count, an
     * underscore and the element type's name.
     */
    protected static final String ARRAY_PACKAGE_PREFIX = "org::omg::boxedRMI::seq";
    protected static final String MANGLED_ARRAY_PACKAGE_PREFIX = "org_omg_boxedRMI_seq";
    protected static final char UNDERSCORE = '_';
    protected static final String METHOD_PARAMETER_SEPARATOR = "__";
    protected static final String MODULE_SEPARATOR = "::";
    /**
     * Added by mangleForLeadingUnderScore in front of a name that starts with an underscore, so
     * "_x" becomes "J__x".
     */
    protected static final String PREFIX_FOR_LEADING_UNDERSCORE = "J_";
	
    /**
     * Cache from Class to IDL type name, seeded by the static block with primitives and core
     * classes and extended by getMappedTypeName for each new class it sees.
     */
    private static Hashtable mappedTypeNames = new Hashtable();
    /**
     * Per-class tables from Method to mangled name, created on demand by getMappedMethodNames and
     * filled by mapMethod.
     */
    private static Hashtable nameMaps = new Hashtable();
    /**
     * Holds lower-case IDL keywords; lookups are exact-case, so "Module" is not treated as a
     * keyword.
     */
    private static Set idlKeywords = new HashSet();
    
    static 
    {
        mappedTypeNames.put(Boolean.TYPE, "boolean");
        mappedTypeNames.put(Character.TYPE, "wchar");
        mappedTypeNames.put(Byte.TYPE, "octet");
        mappedTypeNames.put(Short.TYPE, "short");
        // Java int maps to IDL long and Java long to long_long, because IDL long is 32 bits wide.
        mappedTypeNames.put(Integer.TYPE, "long");
        mappedTypeNames.put(Long.TYPE, "long_long");
        mappedTypeNames.put(Float.TYPE, "float");
        mappedTypeNames.put(Double.TYPE, "double");
        mappedTypeNames.put(String.class,
                            "CORBA::WStringValue");
		
        mappedTypeNames.put(Object.class,
                            "java::lang::Object");
        mappedTypeNames.put(Class.class,
                            "javax::rmi::CORBA::ClassDesc");
        mappedTypeNames.put(Serializable.class,
                            "java::io::Serializable");
        mappedTypeNames.put(Externalizable.class,
                            "java::io::Externalizable");
        mappedTypeNames.put(Remote.class,
                            "java::rmi::Remote");	
        mappedTypeNames.put(org.omg.CORBA.Object.class,
                            "Object"); 
	
        idlKeywords.add("module");
        idlKeywords.add("typedef");
        idlKeywords.add("unsigned");
        idlKeywords.add("wchar");
        idlKeywords.add("octet");
        idlKeywords.add("any");
        idlKeywords.add("object");
        idlKeywords.add("fixed");
        idlKeywords.add("struct");
        idlKeywords.add("union");
        idlKeywords.add("enum");
        idlKeywords.add("sequence");
        idlKeywords.add("string");
        idlKeywords.add("wstring");
        idlKeywords.add("exception");
        idlKeywords.add("readonly");
        idlKeywords.add("attribute");
        idlKeywords.add("oneway");
        idlKeywords.add("idempotent");
        idlKeywords.add("in");
        idlKeywords.add("out");
        idlKeywords.add("inout");
        idlKeywords.add("raises");
        idlKeywords.add("context");
        idlKeywords.add("valuebase");
        idlKeywords.add("value");
        idlKeywords.add("truncatable");
        idlKeywords.add("custom");
        idlKeywords.add("local");
        idlKeywords.add("supports");
    }
	

    /* 
     * Returns the mangled method name for method m
     * of class clz.
     */ 
    public static String getMethodName(Class clz, Method m) 
    {
        String methodName = null;
        Hashtable mappedMethodNames = getMappedMethodNames(clz);
        methodName = (String)mappedMethodNames.get(m);
        // On a miss, every public method of clz is mangled at once, because a method's name
        // depends on its overloads and case-variants; a method not returned by clz.getMethods()
        // still yields null.
        if(methodName == null) 
        {
            NameMapper.mangleAllMethods(clz);
            methodName = (String)mappedMethodNames.get(m);
        }
        return methodName;
    }
	
    /**
     * Synchronized so that threads asking for the same class share one table; the table starts
     * empty and is filled later by mapMethod.
     */
    private static synchronized Hashtable getMappedMethodNames(Class clz)
    {
        Hashtable mappedMethodNames = (Hashtable)nameMaps.get(clz);
        if (mappedMethodNames == null) 
        {
            mappedMethodNames = new Hashtable();
            nameMaps.put(clz, mappedMethodNames);
        }
        return mappedMethodNames;
    }
	
    /**
     * Returns the IDL module name for a Java package name.
     *
     * <em>Note:</em> validation of the package name that
     * was passed in is not performed.
     * @param pkgName a <code>Java</code>package name.
     * @return the <code>IDL</code>module name for the given
     * package name.
     */
    public static String getModuleName(String pkgName) 
    {
        // For example, "java.lang" yields "java::lang" and an empty name yields ""; doubled or
        // edge dots add no empty modules, because the tokenizer skips empty tokens.
        StringWriter sw = new StringWriter();
        StringTokenizer st = new StringTokenizer(pkgName, ".");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            sw.write(token);
            if (st.hasMoreTokens()) {
                sw.write(MODULE_SEPARATOR);
            }
        }
        return sw.toString();
    }
	
    /**
     * Checks the cache first. On a miss, an array becomes the sequence prefix plus its dimension
     * count and element type, and any other class becomes its getName with dots replaced by
     * underscores. The new name is then cached.
     */
    public static String getMappedTypeName(Class clz) 
    {
        String mappedName = null;
        if ((mappedName = (String)mappedTypeNames.get(clz)) != null) 
        {
        		return mappedName;
        } 
        if (clz.isArray())
        {
        		Class type = clz;
        		int dimensions = 0;
        		// Counts nesting by stripping component types until a non-array remains: for
        		// int[][] the loop runs twice, type ends as int, and the name is
        		// "org::omg::boxedRMI::seq2_long".
        		do
        		{
        			dimensions++;
        			type = type.getComponentType();
        		}
        		while(type.isArray());
        		mappedName = ARRAY_PACKAGE_PREFIX + Integer.toString(dimensions) + UNDERSCORE + getMappedTypeName(type);
        } 
        else 
        {
            // A class a.b.Foo maps to "a_b_Foo"; a nested class keeps the '$' that getName gives
            // it.
            mappedName = clz.getName().replace('.', '_');
        }
        mappedTypeNames.put(clz, mappedName);
        return mappedName;
    }
	
    /**
     * Uses getMethods, so only public methods, inherited ones included, receive names in the
     * per-class table.
     */
    protected static void mangleAllMethods(Class clz)
    {
        // Group the methods by lower-cased name.
        Method[] methods = clz.getMethods();
        Hashtable allMethods = new Hashtable();
        for (int i=0; i<methods.length; i++)
        {
            // Lower-casing puts "foo" and "Foo" in one group, so case-variants are handled as
            // overloads of each other.
            String name = methods[i].getName().toLowerCase();

            if (allMethods.containsKey(name)) 
            {
                ArrayList list = (ArrayList)allMethods.get(name);
                list.add(methods[i]);
            } 
            else 
            {
                ArrayList list = new ArrayList(1);
                list.add(methods[i]);
                allMethods.put(name, list);
            }
        }

        // Allow each method-name to be examined separately.
        Enumeration keys = allMethods.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            ArrayList list = (ArrayList)allMethods.get(key);
            NameMapper.mangleMethodList(clz, list);
        }
    }
	
    /**
     * A group of one method keeps its plain name. A larger group marks every member as overloaded
     * and also passes whether any two of its names differ only by case.
     */
    private static void mangleMethodList(Class clz, ArrayList list) 
    {
		
        if (list.size() != 1) 
        {
            // Overloading is in effect. Is there case-difference in method names?
            boolean differByCase = NameMapper.checkCaseDifferenceInMethodNames(list);

            Iterator iter = list.iterator();
            while (iter.hasNext()) 
            {
                mapMethod(clz, (Method)iter.next(), differByCase, true);
            }
        } 
        else 
        {
            // No overloading.
            mapMethod(clz, (Method)list.get(0), false, false);
        }
    }
	
    /**
     * Writes into the same per-class table that getMethodName reads, replacing any earlier entry
     * for this method.
     */
    private static void mapMethod(Class clz, Method method, boolean differsByCase, boolean isOverloaded)
    {
        String methodName = null;
        methodName = mangleMethodName(method, differsByCase, isOverloaded);
			
        Hashtable mappedMethodNames = getMappedMethodNames(clz);
        mappedMethodNames.put(method, methodName);
    }
	
    /**
     * A keyword gets a single leading underscore, so "module" becomes "_module". Any other name
     * starting with an underscore gets "J_" instead, and null is returned unchanged.
     */
    private static String mangleIDLKeyword(String name)
    {
        if (name != null)
        {
            if(isIDLKeyword(name))
                name = UNDERSCORE + name;
            else if (name.startsWith("_"))
                name = "J_" + name;
        }
        return name;
    }
	
    private static boolean isIDLKeyword(String name)
    {
        return idlKeywords.contains(name);
    }
	
    /**
     * Returns true as soon as one declared exception is RemoteException or a subclass of it; a
     * method that declares no exceptions yields false.
     */
    private static boolean isRemoteMethod(Method method)
    {
        Class[] exceptions = method.getExceptionTypes();
        for (int i=0; i<exceptions.length; i++)
        {
            if (RemoteException.class.isAssignableFrom(exceptions[i]))
                return true;
        }
        return false;
    }

    /**
     * Compares every pair, including each method with itself, which never counts. The result is
     * true if any pair is equal ignoring case but not exactly equal, such as "foo" and "Foo".
     */
    private static boolean checkCaseDifferenceInMethodNames(ArrayList list)
    {
        boolean differByCase = false;

        Object[] methods = list.toArray();
        for(int i = 0; i < methods.length; i++)
        {
            // Take each method m1 and compareIgnoreCase() with m2, m3, 'n,...
            // differByCase is true if m1 is equal but not exactly equal to
            // any other method in the list.
            String m1 = ((Method)(methods[i])).getName();
            for (int j=0; j<methods.length; j++)
            {
                if (m1.compareToIgnoreCase(((Method)(methods[j])).getName()) == 0)
                {
                    // Compare m1 and m2 exactly.
                    if (m1.compareTo(((Method)(methods[j])).getName()) != 0)
                    {
                        differByCase = true;
                        // The break leaves only the inner loop; the outer loop keeps running but
                        // can never reset the flag to false.
                        break;
                    }
                }
            }
        }
        return differByCase;
    }
	
    /**
     * Builds the Java name, then an optional case suffix, then for overloads the mapped parameter
     * type names, each set off by "__". Keyword or leading-underscore mangling is applied last.
     */
    protected static String mangleMethodName(Method m, 
                                             boolean differsByCase, 
                                             boolean isOverloaded)
    {
        StringWriter sw = new StringWriter();
        sw.write(m.getName());
        
        Class[] parameters = m.getParameterTypes();
        if (differsByCase)
        {
            // For example, "Foo" grouped with "foo" gets the suffix "_0", while "foo" gets "_".
            sw.write(getCaseDifferenceSuffix(m.getName()));
        }
		
        if (isOverloaded)
        {
            // Inside this branch the test reduces to "has parameters or no case difference". An
            // overloaded no-argument foo() becomes "foo__", while a no-argument case-variant gets
            // no separator.
            if (parameters.length > 0 || (isOverloaded && !differsByCase))
                sw.write(METHOD_PARAMETER_SEPARATOR);
            for (int i=0; i<parameters.length; i++)
            {
                if(!parameters[i].isPrimitive() && parameters[i].isArray())
                {
                    sw.write(getMappedTypeName(parameters[i]));
                }
                else
                {
                    sw.write(getMappedTypeName(parameters[i]));
                }
                if (i < parameters.length-1)
                    sw.write(METHOD_PARAMETER_SEPARATOR);
            }
        }
        String methodName = sw.toString();
        // Only the whole name is checked against the keywords. An unoverloaded method "module"
        // becomes "_module" and skips the colon conversion.
        if (isIDLKeyword(methodName))
            return mangleIDLKeyword(methodName);
        else
        {
            // Turns the "::" inside mapped type names into "_": an overloaded foo(int, String)
            // gives "foo__long__CORBA::WStringValue" and then "foo__long__CORBA_WStringValue".
            methodName = convertTypeToMethod(methodName);
            return mangleForLeadingUnderScore(methodName);
        }
    }
	
    /**
     * A getter needs a "get" prefix, no parameters, a non-void return and only
     * RemoteException-type exceptions. An is-method also needs a primitive boolean return. A
     * setter needs one parameter and a public no-argument "get" or "is" method with the same
     * suffix on its declaring class; the setter's own exceptions and types are not checked. Any
     * other name yields false.
     */
    protected static boolean isPropertyAttribute(Method method)
    {
        boolean isProperty = false;
        String methodName = method.getName();

        if (methodName.startsWith("get"))
        { 
            if(method.getParameterTypes().length == 0)
            {
                if (method.getReturnType() != Void.TYPE)
                    if (isValidPropertyExceptionList(method))
                    {
                        isProperty = true;
                    }
                    else
                        isProperty = false; // Only remote exceptions are allowed.
                else // return type is void
                    isProperty = false;
            }
            else
                isProperty = false;
        }
        else if (methodName.startsWith("set"))
        {
            Class[] paramTypes = method.getParameterTypes();
            if (paramTypes.length == 1)
            {
                try {
                    // First check for 'get' method.
                    method.getDeclaringClass().getMethod("g" + methodName.substring(1));
                    isProperty = true;
                } catch (NoSuchMethodException ex) {
                    try {
                        // Now check for 'is' method.
                        method.getDeclaringClass().getMethod("is" + methodName.substring(3));
                        isProperty = true;
                    } catch (NoSuchMethodException nsme) {
                        isProperty = false;
                    }
                }						
            }
            else
                isProperty = false;
        }
        else if (methodName.startsWith("is"))
        {
            isProperty = (isValidPropertyExceptionList(method) && 
                          ((Boolean.TYPE).isAssignableFrom(method.getReturnType()) &&
                           method.getParameterTypes().length == 0));
        }
        return isProperty;
    }

    /**
     * For example, "getFooBar" gives "_get_fooBar", "setURL" gives "_set_URL" and "isReady" gives
     * "_get_ready"; a name with none of these prefixes gives null.
     */
    protected static String manglePropertyAttributeName(String method)
    {
        String attributeOperationName = null;
        if (method.startsWith("get") || method.startsWith("set")) 
        {
            String start = method.substring(0, 3);
            attributeOperationName = '_' + start + '_' + mangleMethodToAttribute(method.substring(3));
        } 
        else if (method.startsWith("is"))
        {
                attributeOperationName = "_get_" + mangleMethodToAttribute(method.substring(2));
        }
        return attributeOperationName;
    }
	
    /**
     * Lower-cases the first letter only when the second letter is not upper-case, which keeps
     * names like "URL" intact. A string of length 0 or 1 is lower-cased whole, so "X" becomes "x".
     */
    protected static String mangleMethodToAttribute(String method)
    {
        if (method.length() > 1) 
        {
            if (Character.isUpperCase(method.charAt(0))
                    && !Character.isUpperCase(method.charAt(1))) {
                method = Character.toLowerCase(method.charAt(0))
                    + method.substring(1);
             }
        } else {
            method = method.toLowerCase();
        }
        return method;
    }
	
    // True if every declared exception is a RemoteException.
    protected static boolean isValidPropertyExceptionList(Method m)
    {
        // Comparing the count with the array length also makes a method with no declared
        // exceptions valid, since 0 equals 0.
        int remoteExceptionCount = 0;
        Class[] exceptions = m.getExceptionTypes();
        for (int i=0; i<exceptions.length; i++)
        {
            if (RemoteException.class.isAssignableFrom(exceptions[i]))
            {
                remoteExceptionCount++;
            }
        }
        return (remoteExceptionCount == exceptions.length);
    }
    
    // Prefixes names that start with an underscore.
    protected static String mangleForLeadingUnderScore(String name)
    {
       if (name.startsWith("_"))
       {
            name = PREFIX_FOR_LEADING_UNDERSCORE + name;
       }
       return name;
    }
	
    protected static String getCaseDifferenceSuffix(String methodName)
    {
        // Appends "_<index>" for each upper-case character, or a single '_' if there is none.
        boolean differenceFound = false;
        StringBuffer suffix = new StringBuffer(10);
        // For example, "fooBar" gives "_3", "ABc" gives "_0_1" and all-lower "foo" gives "_", so
        // case-variants receive distinct suffixes.
        for (int i=0; i<methodName.length(); i++)
        {
            if (Character.isUpperCase(methodName.charAt(i)))
            {
                suffix.append(UNDERSCORE);
                suffix.append(Integer.toString(i));
                differenceFound = true;
            }
        }
        if(!differenceFound)
            suffix.append(UNDERSCORE);
        return suffix.toString();
    }
	
    /**
     * Each run of colons becomes one underscore, and leading or trailing colons disappear because
     * StringTokenizer skips empty tokens; "CORBA::WStringValue" becomes "CORBA_WStringValue".
     */
    protected static String convertTypeToMethod(String typeName)
    {
        StringTokenizer st = new StringTokenizer(typeName, ":");
        StringBuffer sb = new StringBuffer(typeName.length());
        while (st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            sb.append(token);
            if (st.hasMoreTokens())
                sb.append("_");
        }
        return sb.toString();
    }

}
