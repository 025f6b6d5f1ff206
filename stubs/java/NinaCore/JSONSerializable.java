// Stand-in for the absent SDK core (NinaCore): an object with a JSON form that a static
// createFromJSON reads back.
package NinaCore;

public interface JSONSerializable extends JSONCompliant {
}
