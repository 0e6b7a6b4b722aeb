package io.raldavio.smb.models.dto;

import com.oracle.bmc.Region;

import org.jetbrains.annotations.NotNull;

/**
 * An OCI region offered on the admin page, e.g. id "us-ashburn-1", name "us-ashburn-1 (iad)"; ordered by name.
 */
public class OciRegionDto implements Comparable<OciRegionDto> {
    private final String id;
    private final String name;

    public OciRegionDto(Region region) {
        this.id = region.getRegionId();
        // Without a region code the name is the id alone, e.g. "us-ashburn-1".
        this.name = region.getRegionCode() == null ? id : String.format("%s (%s)", id, region.getRegionCode());
    }

    /** The region id the form sends. */
    public String getId() {
        return id;
    }

    /** The name the form shows. */
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(@NotNull OciRegionDto other) {
        // Sorts by display name, case-sensitively.
        return name.compareTo(other.name);
    }
}
