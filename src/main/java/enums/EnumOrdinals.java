package enums;

// The protobuf runtime numbers its requests from 1 (dynamicMethod(7) asks for the parser);
// dynamicMethod switches on the 0-based ordinal.
public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    public static int ordinal(int n) {
        return n - 1;
    }
}
