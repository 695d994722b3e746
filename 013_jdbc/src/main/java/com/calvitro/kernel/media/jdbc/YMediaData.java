/*
 * Declares the managed media type: the type code, which the JDBC storage puts into every media id
 * and into its tenant LIKE patterns, attribute handles for name, payload and metadata, and
 * bean-validated accessors.
 */
package com.calvitro.kernel.media.jdbc;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PropertyAware;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The managed media object interface.
 */
public interface YMediaData extends ManagedObject, PropertyAware {

    /**
     * Changing this value changes the ids of new media and the patterns used to find existing ones
     * by tenant.
     */
    final static String _TYPECODE = "YMediaData";

    final static AttributeType<YMediaData, String> MEDIA_NAME = new AttributeType<>("media_name");

    final static AttributeType<YMediaData, String> PAYLOAD = new AttributeType<>("payload");

    final static AttributeType<YMediaData, String> METADATA = new AttributeType<>("metadata");

    @NotNull
    @Size(max = 255)
    String getMedia_name();

    String getPayload();

    @Size(max = 255)
    String getMetadata();

    void setMedia_name(String mediaName);

    void setPayload(String payload);

    void setMetadata(String metadata);

}
