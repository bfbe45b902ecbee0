/*
 * Holds the DistributorDatabase it is built with, as distributors.
 */
package push

import app.distributors.DistributorDatabase

class ResultStore(val distributors: DistributorDatabase)
