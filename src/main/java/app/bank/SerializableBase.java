package app.bank;

import java.io.Serializable;

/**
 * Common serializable base of the bank's data classes
 */
public abstract class SerializableBase implements Serializable
{
}
