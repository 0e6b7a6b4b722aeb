package io.raldavio.smb.models.dto;

import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.RegionMetadata;

/**
 * An AWS region offered on the admin page; ordered by name.
 */
public class AwsRegionDto implements Comparable<AwsRegionDto> {
    private final String id;
    private final String name;

    /**
     * The name is the region's description, or its id when the SDK has no metadata for it.
     */
    public AwsRegionDto(Region region) {
        RegionMetadata metadata = region.metadata();
        this.id = region.id();
        // A region without SDK metadata shows its id, e.g. "us-east-1".
        this.name = metadata == null ? region.id() : metadata.description();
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
    public int compareTo(@NotNull AwsRegionDto other) {
        // Sorts by display name, case-sensitively, not by id.
        return name.compareTo(other.name);
    }
}
