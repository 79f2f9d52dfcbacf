/*
 * Holds a push configuration as a kind code plus an untyped value, which toString renders as the
 * region name followed by four channel flags.
 */
package app.push;

/**
 * kind 0 holds a {@link Region} in {@code value}.
 */
public final class PushConfiguration {

    public final int kind;
    public Object value;

    /**
     * Kind is fixed at 0, so value is expected to hold a Region or stay null, as it starts.
     */
    public PushConfiguration() {
        kind = 0;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                StringBuffer sb = new StringBuffer("PushConfiguration{");
                sb.append("Region:");
                // The cast throws ClassCastException if value holds anything other than a Region.
                Region region = (Region) value;
                if (region == null) {
                    sb.append("null");
                } else {
                    sb.append(region.name());
                }
                // The four flags are literal false and not read from any field.
                sb.append(",mOpenHmsPush:")
                        .append(false)
                        .append(",mOpenFCMPush:")
                        .append(false)
                        .append(",mOpenCOSPush:")
                        .append(false)
                        .append(",mOpenFTOSPush:")
                        .append(false)
                        .append("}");
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }
}
