package dralalio.launcher.util

class SIException(message: String) : Exception(message)
