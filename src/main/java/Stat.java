/**
 * A script variable
 */
public class Stat {
    String name;
    int value;
}
