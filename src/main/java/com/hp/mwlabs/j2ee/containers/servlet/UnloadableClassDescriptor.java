package com.hp.mwlabs.j2ee.containers.servlet;

/**
  * Class Descriptor used to keep track of classes that cannot be
  * unloaded and are never reported as modified.
  */
public class UnloadableClassDescriptor extends ClassDescriptor
{
    private static final String CLASS
        = UnloadableClassDescriptor.class.getName();

    /**
     * UnloadableClassDescriptor constructor.
     *
     * @param name Fully qualified classname of the class.
     */
    public UnloadableClassDescriptor( String name )
    {
        super( name );
    }

    public boolean isModified()
    {
        // Always false, so ServletClassLoader.isModified never reports a class tracked by this
        // descriptor as changed.
        return false;
    }
}
