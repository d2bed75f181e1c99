// Stand-in for the platform's metadata DAO plugin: told of metadata saved and deleted.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataDaoPlugIn {

	void save(AbstractMetadata[] metadatas);

	void saveRuntimeMeta(AbstractMetadata[] metadatas);

	void delete(String id);
}
