package at.billix.jv2;

/**
 * Stand-in for the jv2 client type, which the manager only stores and returns; it declares nothing.
 */
public class Client
{
}
