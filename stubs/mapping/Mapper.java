// Stand-in for the player library's mapper of times; the caller hands it in.
package mapping;

public interface Mapper {
    Object map(Long value);
}
