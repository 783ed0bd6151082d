/**
 * Parses a packed byte array into one animation's parts, sequences and trigger records, and caches
 * the result by the id in the first byte, so each id is parsed once. load grows the cache when an
 * id is past its end, stores the new object and only then calls parse, which reads its own frame
 * counts back through cache[animationId]. parse walks the bytes in one pass: header bytes 0 and 2
 * to 4, seven bytes per part, then per sequence two bytes, four skipped bytes when the first has
 * its high bit set, and four bytes per frame, and finally length-prefixed trigger records.
 */
final class AnimationData {
    int animationId;
    short partCount;
    short sequenceCount;
    short triggerCount;
    byte[] partPositions;
    byte[] partSizes;
    byte[] frameData;
    byte[][] frameParts;
    byte[][] extraData;
    
    /**
     * Indexed by animation id, with 95 slots to start.
     */
    static AnimationData[] cache = new AnimationData[95];
    
    private AnimationData() {
	}

    static AnimationData load(byte[] data) {
        if (data == null) {
            System.out.println("Assert failed: AnimatedObjectData::loadData :pData is null");
            System.exit(1 / 0);
        }
        
        int animId;
        if ((animId = data[0] & 0xFF) < 0) {
            System.out.println("Assert failed: AnimatedObjectData::loadData: iAnimationData <= 0");
            System.exit(1 / 0);
        }
        
        if (animId >= cache.length) {
            // Doubles the length, or takes id + 1 when that is larger, so id 200 with 95 slots
            // gives 201 rather than 190.
            int newSize = cache.length << 1;
            if (animId >= newSize) {
                newSize = animId + 1;
            }
            AnimationData[] newCache = new AnimationData[newSize];
            System.arraycopy(cache, 0, newCache, 0, cache.length);
            cache = newCache;
        }
        
        if (cache[animId] == null) {
            cache[animId] = new AnimationData();
            cache[animId].parse(data);
        }
        
        return cache[animId];
    }

    private void parse(byte[] data) {
        animationId = data[0] & 0xFF;
        partCount = (short) (data[2] & 0xFF);
        sequenceCount = (short) (data[3] & 0xFF);
        triggerCount = (short) (data[4] & 0xFF);
        
        partPositions = new byte[partCount * 3];
        partSizes = new byte[partCount << 2];
        
        int pos = 5;
        for (int i = 0; i < partCount; i++) {
            int coordOffset = i * 3;
            partPositions[coordOffset] = data[pos++];
            partPositions[coordOffset + 1] = data[pos++];
            partPositions[coordOffset + 2] = data[pos++];
            
            // Each part takes three position bytes followed by four size bytes, seven bytes in
            // all.
            System.arraycopy(data, pos, partSizes, i << 2, 4);
            pos += 4;
        }
        
        frameParts = new byte[sequenceCount][];
        frameData = new byte[sequenceCount << 1];
        
        for (int seqIdx = 0; seqIdx < sequenceCount; seqIdx++) {
            byte marker = data[pos];
            int seqOffset = seqIdx << 1;
            frameData[seqOffset] = data[pos++];
            frameData[seqOffset + 1] = data[pos++];
            
            // a set high bit marks four extra bytes to skip
            if ((marker & 0x80) != 0) {
                pos += 4;
            }
            
            int partsNeeded = (cache[animationId].frameData[(seqIdx << 1) + 1] & 0xFF) << 2;
            frameParts[seqIdx] = new byte[partsNeeded];
            
            int frameCount = frameData[seqOffset + 1] & 0xFF;
            for (int fIdx = 0; fIdx < frameCount; fIdx++) {
                System.arraycopy(data, pos, frameParts[seqIdx], fIdx << 2, 4);
                pos += 4;
            }
        }
        
        extraData = new byte[triggerCount][];
        for (int triggerIdx = 0; triggerIdx < triggerCount; triggerIdx++) {
            // The first byte counts the bytes that follow, and the copy keeps that byte, so a
            // record starting with 3 takes four bytes.
            int totalLength = (data[pos] & 0xFF) + 1;
            extraData[triggerIdx] = new byte[totalLength];
            System.arraycopy(data, pos, extraData[triggerIdx], 0, totalLength);
            pos += totalLength;
        }
    }
}
