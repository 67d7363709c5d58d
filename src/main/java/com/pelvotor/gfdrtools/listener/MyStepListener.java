/*
 * Chunk listener whose three callbacks all do nothing, so registering it on a step leaves chunk
 * processing unchanged.
 */
package com.pelvotor.gfdrtools.listener;

import org.springframework.batch.core.ChunkListener;
import org.springframework.batch.core.scope.context.ChunkContext;

public class MyStepListener implements ChunkListener {

    @Override
    public void beforeChunk(ChunkContext chunkContext) {

    }

    @Override
    public void afterChunk(ChunkContext chunkContext) {

    }

    @Override
    public void afterChunkError(ChunkContext chunkContext) {

    }
}
