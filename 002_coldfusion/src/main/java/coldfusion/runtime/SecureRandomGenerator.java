/*
 * Hands out java.security.SecureRandom instances by algorithm name. Unseeded generators are cached
 * and shared. Seeded ones are built fresh, so a seed never changes a shared generator. An unknown
 * algorithm becomes an InvalidFunctionArgException on argument 1 of Rand.
 */
package coldfusion.runtime;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SecureRandom generators of Rand, RandRange and Randomize for an algorithm other than
 * CFMX_COMPAT (for example SHA1PRNG). Unseeded generators are kept one an algorithm; a seeded
 * one is made new for each seed.
 */
public final class SecureRandomGenerator {

    private static final Map<String, SecureRandom> generators = new ConcurrentHashMap<>();

    private SecureRandomGenerator() {
    }

    public static SecureRandom getRandomNumberGenerator(String algorithm) {
        // The key is upper-cased, so "sha1prng" and "SHA1PRNG" share one generator.
        // computeIfAbsent creates at most one generator per key.
        return generators.computeIfAbsent(algorithm.toUpperCase(), SecureRandomGenerator::create);
    }

    public static SecureRandom getRandomNumberGenerator(String algorithm, int seed) {
        SecureRandom r = create(algorithm);
        // The seed goes to a fresh instance. Whether it replaces or adds to the generator's own
        // seeding depends on the algorithm.
        r.setSeed(seed);
        return r;
    }

    private static SecureRandom create(String algorithm) {
        try {
            return SecureRandom.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // When the call comes through the cache, the algorithm reported is the upper-cased
            // name.
            throw new InvalidFunctionArgException("Rand", 1, algorithm, "CFMX_COMPAT or a random number algorithm of the JVM");
        }
    }
}
