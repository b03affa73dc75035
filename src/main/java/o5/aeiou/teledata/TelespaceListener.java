/*
 * Callback receiving a change of a given type to one record in a telespace's engine.
 */
package o5.aeiou.teledata;

public interface TelespaceListener
{
	void notify(int deltaType, Telespace telespace, RecordSetEngine engine, long recordId);
}
