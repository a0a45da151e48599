/*
 * Function object that creates a new FlapNetworkService on each call.
 */
package flipboard.service

object MagazineFactory: (() -> FlapNetworkService) {

    override fun invoke(): FlapNetworkService {
        return FlapNetworkService()
    }
}
