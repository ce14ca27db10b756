101||http://www.example.com/coffee|Coffee &amp; cake, only &#65533;2
