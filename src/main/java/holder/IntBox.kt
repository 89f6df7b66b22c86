package holder

class IntBox(var value: Int)
